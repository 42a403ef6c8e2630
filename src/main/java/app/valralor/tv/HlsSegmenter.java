package app.valralor.tv;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Locale;

// Cuts an incoming MPEG-TS byte stream into .ts segments and writes an HLS
// playlist next to them. No transcoding: packets are copied as they arrive.
public class HlsSegmenter {

  /**
   * Polled between reads, so a stop takes effect only after the current read returns.
   */
  public interface StopFlag { boolean stopped(); }

  /**
   * MPEG-TS packets are always 188 bytes; every offset and carry length here assumes it.
   */
  private static final int PKT = 188;

  private final File dir;
  private final boolean event;  // true = growing EVENT playlist, false = sliding window
  private final double targetSec;
  private final double windowSec;

  private static class Seg {
    File file; double dur; boolean disc;
    Seg(File f, double d, boolean di) { file = f; dur = d; disc = di; }
  }

  private final ArrayDeque<Seg> segs = new ArrayDeque<>();
  private int nextIndex = 0;
  private long mediaSequence = 0;
  private int discontinuitySeq = 0;
  private boolean pendingDiscontinuity = false;
  private double maxDur = 0;
  private long totalBytes = 0;

  // MPEG-TS parser state
  private int pmtPid = -1, videoPid = -1, anyPesPid = -1;
  private byte[] pat, pmt; // last PAT/PMT packets, repeated at the start of each segment
  private OutputStream cur;
  private File curFile;
  private long curStartWall, curBytes;
  private long curStartPts = -1, lastPts = -1;
  private final byte[] carry = new byte[PKT];
  private int carryLen = 0;

  public HlsSegmenter(File dir, boolean event, double targetSec, double windowSec) {
    this.dir = dir;
    this.event = event;
    this.targetSec = targetSec;
    this.windowSec = windowSec;
    dir.mkdirs();
  }

  public synchronized int segmentCount() { return segs.size(); }

  public synchronized double bufferedSec() {
    double s = 0;
    for (Seg g : segs) s += g.dur;
    return s;
  }

  /**
   * Includes bytes of the still-open segment, which are added to totalBytes only on close.
   */
  public synchronized long totalBytes() { return totalBytes + curBytes; }

  public File playlist() { return new File(dir, "index.m3u8"); }

  // close the current segment and mark the next one as a discontinuity
  public synchronized void discontinuity() throws IOException {
    closeSegment(false);
    pendingDiscontinuity = true;
    curStartPts = -1; lastPts = -1;
    // A partial packet from before the gap is dropped, not joined to data after it.
    carryLen = 0; // never stitch across a data hole
  }

  public void consume(InputStream in, StopFlag stop) throws IOException {
    // 348 packets is 65424 bytes, a whole number of packets, so full reads leave no carry.
    byte[] buf = new byte[PKT * 348]; // ~64 KB per read
    int n;
    while (!stop.stopped() && (n = in.read(buf)) != -1) {
      feed(buf, n);
    }
  }

  // ---- packet extraction ----

  public synchronized void feed(byte[] data, int len) throws IOException {
    int i = 0;
    // first, finish a packet carried over from the previous read
    if (carryLen > 0) {
      int need = PKT - carryLen;
      if (len < need) {
        System.arraycopy(data, 0, carry, carryLen, len);
        carryLen += len;
        return;
      }
      System.arraycopy(data, 0, carry, carryLen, need);
      carryLen = 0;
      // A carried packet that did not begin with the sync byte is dropped.
      if (carry[0] == 0x47) packet(carry, 0);
      i = need;
    }
    while (i < len) {
      // Skips byte by byte until a sync byte, so data that is not packet-aligned resyncs.
      if (data[i] != 0x47) { i++; continue; } // resync on sync byte
      if (len - i < PKT) {
        System.arraycopy(data, i, carry, 0, len - i);
        carryLen = len - i;
        return;
      }
      packet(data, i);
      i += PKT;
    }
  }

  private void packet(byte[] p, int off) throws IOException {
    int pid = ((p[off + 1] & 0x1f) << 8) | (p[off + 2] & 0xff);
    boolean pusi = (p[off + 1] & 0x40) != 0;
    int afc = (p[off + 3] >> 4) & 0x3;
    // The random access flag sits in the adaptation field's flag byte, which only exists when the
    // field's length byte is nonzero.
    boolean rai = (afc == 2 || afc == 3) && (p[off + 4] & 0xff) > 0 && (p[off + 5] & 0x40) != 0;
    int pos = off + 4;
    // Payload starts after the adaptation field's length byte plus that many bytes.
    if (afc == 2 || afc == 3) pos += 1 + (p[pos] & 0xff);

    if (pid == 0 && pusi) {
      pat = slice(p, off);
      parsePat(p, pos, off + PKT);
    } else if (pid == pmtPid && pusi) {
      pmt = slice(p, off);
      parsePmt(p, pos, off + PKT);
    }

    long pts = -1;
    // A PES header with a PTS needs 14 bytes from the start code, through pos+13.
    if (pusi && pos + 14 <= off + PKT
        && p[pos] == 0 && p[pos + 1] == 0 && p[pos + 2] == 1) {
      // Until the PMT names a video PID, the first PID seen carrying a PES start drives segment
      // cuts.
      if (anyPesPid < 0) anyPesPid = pid;
      int drivenPid = videoPid >= 0 ? videoPid : anyPesPid;
      // PTS is read only when the top PTS_DTS flag bit is set.
      if (pid == drivenPid && (p[pos + 7] & 0x80) != 0) {
        pts = readPts(p, pos + 9);
      }
    }

    int drivenPid = videoPid >= 0 ? videoPid : anyPesPid;
    boolean hasVideo = pid == drivenPid;

    if (cur == null) {
      // wait for video so the segment starts on a decodable point
      if (pts >= 0 && hasVideo && (videoPid < 0 || rai)) openSegment(pts);
      else return; // drop data that arrives before the first segment
    } else if (hasVideo && pts >= 0) {
      double dur = curStartPts >= 0
          ? ptsDiff(curStartPts, pts)
          : (System.currentTimeMillis() - curStartWall) / 1000.0;
      // A timestamp jump (-1, such as a stream restart) is timed by the wall clock instead, and
      // the segment after the cut starts with a discontinuity.
      boolean jump = dur < 0;
      if (jump) dur = (System.currentTimeMillis() - curStartWall) / 1000.0;
      // cut on a keyframe once past the target; keyframes may be sparse,
      // so fall back to a hard cap
      if ((dur >= targetSec && (rai || videoPid < 0)) || dur >= targetSec * 3) {
        // The old segment ends at the new PTS, so durations tile; this packet goes into the new
        // segment.
        closeSegment(true, pts);
        if (jump) pendingDiscontinuity = true;
        openSegment(pts);
      }
    }
    if (pts >= 0 && hasVideo) lastPts = pts;

    cur.write(p, off, PKT);
    curBytes += PKT;
  }

  private void openSegment(long firstPts) throws IOException {
    curFile = new File(dir, "seg" + (nextIndex++) + ".ts");
    cur = new BufferedOutputStream(new FileOutputStream(curFile), 65536);
    curBytes = 0;
    curStartPts = firstPts;
    curStartWall = System.currentTimeMillis();
    // Each segment repeats PAT and PMT so it decodes on its own; both count toward curBytes.
    if (pat != null) { cur.write(pat); curBytes += PKT; }
    if (pmt != null) { cur.write(pmt); curBytes += PKT; }
  }

  private void closeSegment(boolean keep) throws IOException {
    closeSegment(keep, lastPts);
  }

  private void closeSegment(boolean keep, long endPts) throws IOException {
    if (cur == null) return;
    cur.close();
    cur = null;
    double dur;
    if (curStartPts >= 0 && endPts >= 0) dur = ptsDiff(curStartPts, endPts);
    else dur = (System.currentTimeMillis() - curStartWall) / 1000.0;
    // PTS-based durations outside (0.05, 60] s fall back to wall time, floored at 0.1 s.
    if (dur <= 0.05 || dur > 60) {
      dur = Math.max(0.1, (System.currentTimeMillis() - curStartWall) / 1000.0);
    }
    totalBytes += curBytes;
    curBytes = 0;
    // Unforced segments under 0.3 s, such as the stub before a discontinuity, are deleted instead
    // of listed.
    if (keep || dur >= 0.3) {
      segs.add(new Seg(curFile, dur, pendingDiscontinuity));
      pendingDiscontinuity = false;
      // maxDur never shrinks, so TARGETDURATION never drops while the window slides.
      maxDur = Math.max(maxDur, dur);
      if (!event) trimWindow();
      writePlaylist(false);
    } else {
      curFile.delete();
    }
  }

  private void trimWindow() {
    double total = 0;
    for (Seg g : segs) total += g.dur;
    // At least 3 segments stay listed even when their total exceeds windowSec.
    while (segs.size() > 3 && total > windowSec) {
      Seg old = segs.removeFirst();
      total -= old.dur;
      // No tag is written before the first listed segment, so a discontinuity that comes first
      // now advances DISCONTINUITY-SEQUENCE instead, keeping every segment's numbering.
      Seg head = segs.peekFirst();
      if (head.disc) { discontinuitySeq++; head.disc = false; }
      mediaSequence++;
      old.file.delete();
    }
  }

  public synchronized void finish() throws IOException {
    closeSegment(true);
    writePlaylist(true);
  }

  private void writePlaylist(boolean ended) throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append("#EXTM3U\n#EXT-X-VERSION:3\n");
    // Rounded up: a longest segment of 6.4 s with a target of 4 gives 7.
    sb.append("#EXT-X-TARGETDURATION:").append((int) Math.ceil(Math.max(maxDur, targetSec))).append('\n');
    sb.append("#EXT-X-MEDIA-SEQUENCE:").append(mediaSequence).append('\n');
    if (discontinuitySeq > 0) {
      sb.append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(discontinuitySeq).append('\n');
    }
    if (event) {
      sb.append("#EXT-X-PLAYLIST-TYPE:").append(ended ? "VOD" : "EVENT").append('\n');
    }
    boolean first = true;
    for (Seg g : segs) {
      // No discontinuity tag is written before the first listed segment.
      if (g.disc && !first) sb.append("#EXT-X-DISCONTINUITY\n");
      // Locale.US keeps the decimal point regardless of device locale.
      sb.append(String.format(Locale.US, "#EXTINF:%.3f,\n", g.dur));
      sb.append(g.file.getName()).append('\n');
      first = false;
    }
    if (ended) sb.append("#EXT-X-ENDLIST\n");
    // atomic swap so the player never reads a half-written playlist
    File tmp = new File(dir, "index.m3u8.tmp");
    try (FileOutputStream fos = new FileOutputStream(tmp)) {
      fos.write(sb.toString().getBytes("UTF-8"));
    }
    if (!tmp.renameTo(playlist())) throw new IOException("Could not write playlist");
  }

  // ---- PSI parsing ----

  private void parsePat(byte[] p, int pos, int end) {
    // Skips the pointer field to reach the table start.
    pos += 1 + (p[pos] & 0xff); // pointer field
    if (pos + 8 > end) return;
    int section = ((p[pos + 1] & 0xf) << 8) | (p[pos + 2] & 0xff);
    // section_length counts bytes after its own field; the last 4 are the CRC. Also clamped to the
    // packet end.
    int i = pos + 8, stop = Math.min(end - 4, pos + 3 + section - 4);
    while (i + 4 <= stop) {
      int prog = ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
      int pid = ((p[i + 2] & 0x1f) << 8) | (p[i + 3] & 0xff);
      // Program 0 is skipped; the first nonzero program's PID becomes the PMT PID, so only one
      // program is followed.
      if (prog != 0) { pmtPid = pid; return; }
      i += 4;
    }
  }

  private void parsePmt(byte[] p, int pos, int end) {
    pos += 1 + (p[pos] & 0xff);
    if (pos + 12 > end) return;
    int section = ((p[pos + 1] & 0xf) << 8) | (p[pos + 2] & 0xff);
    int stop = Math.min(end - 4, pos + 3 + section - 4);
    // Elementary stream entries start after the program descriptors.
    int progLen = ((p[pos + 10] & 0xf) << 8) | (p[pos + 11] & 0xff);
    int i = pos + 12 + progLen;
    while (i + 5 <= stop) {
      int type = p[i] & 0xff;
      int pid = ((p[i + 1] & 0x1f) << 8) | (p[i + 2] & 0xff);
      int esLen = ((p[i + 3] & 0xf) << 8) | (p[i + 4] & 0xff);
      // Only the first matching stream type is taken; later PMTs never change videoPid.
      if (videoPid < 0 && (type == 0x1b || type == 0x24 || type == 0x02
          || type == 0x01 || type == 0x10)) videoPid = pid;
      i += 5 + esLen;
    }
  }

  private static byte[] slice(byte[] p, int off) {
    byte[] out = new byte[PKT];
    System.arraycopy(p, off, out, 0, PKT);
    return out;
  }

  private static long readPts(byte[] b, int i) {
    // The 33-bit PTS is spread over 5 bytes; the masks drop the marker bits.
    return ((long) (b[i] & 0x0e) << 29) | ((b[i + 1] & 0xffL) << 22)
        | ((b[i + 2] & 0xfeL) << 14) | ((b[i + 3] & 0xffL) << 7)
        | ((b[i + 4] & 0xfeL) >> 1);
  }

  private static double ptsDiff(long a, long b) {
    long d = b - a;
    // PTS wraps at 2^33; a smaller end value is treated as one wrap forward.
    if (d < 0) d += 8589934592L; // a wrapped
    // 2^32 ticks at 90 kHz is about 13 h; -1 signals a jump, which callers treat as an invalid
    // duration.
    if (d > 4294967296L) return -1; // >13h jump = nonsense
    return d / 90000.0;
  }
}
