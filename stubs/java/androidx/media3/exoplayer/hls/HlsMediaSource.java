/*
 * Stand-in for HlsMediaSource of androidx.media3:media3-exoplayer-hls 1.4.1, which the package registry
 * here does not serve (the rest of media3 1.4.1 is the real package). Only what PlayerHub calls:
 * new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(..).createMediaSource(item).
 *
 * It plays an HLS stream as one progressive stream: the playlist is read (a master playlist's first
 * variant, then the media playlist), its segments (MPEG-TS or packed audio) are fed one after another
 * to ProgressiveMediaSource's extractors, and a live playlist (no #EXT-X-ENDLIST) is reloaded for new
 * segments, starting three segments from its live edge. No adaptive switching, no seeking, no keys.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Not a MediaSource in this stub, unlike media3, where HlsMediaSource extends BaseMediaSource;
 * only the Factory can be used.
 */
public final class HlsMediaSource {

  private HlsMediaSource() {}

  public static final class Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    /** Has no effect here: the stream is always prepared from its segments' data. */
    public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
      return this;
    }

    /**
     * Returns a ProgressiveMediaSource over the joined segments, unlike media3, whose factory
     * returns an HlsMediaSource that loads segments as separate chunks and can switch between
     * variants.
     */
    public MediaSource createMediaSource(MediaItem mediaItem) {
      return new ProgressiveMediaSource.Factory(
              () -> new SegmentStreamDataSource(dataSourceFactory.createDataSource()))
          .createMediaSource(mediaItem);
    }
  }

  /** Reads the playlist at the opened URI and then the bytes of its segments, in order. */
  private static final class SegmentStreamDataSource implements DataSource {
    private final DataSource upstream;
    private final ArrayDeque<Uri> segments = new ArrayDeque<>();
    @Nullable private Uri playlistUri;
    @Nullable private Uri mediaPlaylistUri;
    private long lastSequence = -1;
    private boolean ended;
    private long targetDurationMs = 6000;
    private boolean segmentOpen;

    SegmentStreamDataSource(DataSource upstream) {
      this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
      upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
      playlistUri = dataSpec.uri;
      String text = fetch(dataSpec.uri);
      mediaPlaylistUri = dataSpec.uri;
      if (text.contains("#EXT-X-STREAM-INF")) {
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].trim().startsWith("#EXT-X-STREAM-INF")) {
            for (int j = i + 1; j < lines.length; j++) {
              String line = lines[j].trim();
              if (!line.isEmpty() && !line.startsWith("#")) {
                mediaPlaylistUri = UriUtil.resolveToUri(dataSpec.uri.toString(), line);
                break;
              }
            }
            break;
          }
        }
        text = fetch(mediaPlaylistUri);
      }
      addSegments(text, true);
      return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      if (length == 0) return 0;
      while (true) {
        if (!segmentOpen) {
          Uri next = segments.poll();
          if (next == null) {
            if (ended) return C.RESULT_END_OF_INPUT;
            sleep(Math.max(500, targetDurationMs / 2));
            addSegments(fetch(mediaPlaylistUri), false);
            continue;
          }
          upstream.open(new DataSpec(next));
          segmentOpen = true;
        }
        int n = upstream.read(buffer, offset, length);
        if (n != C.RESULT_END_OF_INPUT) return n;
        upstream.close();
        segmentOpen = false;
      }
    }

    @Nullable
    @Override
    public Uri getUri() {
      return playlistUri;
    }

    @Override
    public void close() throws IOException {
      segments.clear();
      if (segmentOpen) {
        segmentOpen = false;
        upstream.close();
      }
    }

    /** Queues the playlist's segments newer than those queued before; a live start keeps the last three. */
    private void addSegments(String playlist, boolean first) {
      long sequence = 0;
      ArrayDeque<Uri> found = new ArrayDeque<>();
      for (String raw : playlist.split("\n")) {
        String line = raw.trim();
        if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
          sequence = Long.parseLong(line.substring(22).trim());
        } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
          targetDurationMs = (long) (Double.parseDouble(line.substring(22).trim()) * 1000);
        } else if (line.startsWith("#EXT-X-ENDLIST")) {
          ended = true;
        } else if (!line.isEmpty() && !line.startsWith("#")) {
          if (sequence > lastSequence) {
            found.add(UriUtil.resolveToUri(mediaPlaylistUri.toString(), line));
          }
          sequence++;
        }
      }
      if (first && !ended) {
        while (found.size() > 3) found.poll();
      }
      if (sequence - 1 > lastSequence) lastSequence = sequence - 1;
      segments.addAll(found);
    }

    private String fetch(Uri uri) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      try {
        upstream.open(new DataSpec(uri));
        int n;
        while ((n = upstream.read(buf, 0, buf.length)) != C.RESULT_END_OF_INPUT) {
          out.write(buf, 0, n);
        }
      } finally {
        upstream.close();
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sleep(long ms) throws IOException {
      try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException();
      }
    }
  }
}
