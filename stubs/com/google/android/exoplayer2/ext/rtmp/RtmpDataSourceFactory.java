/*
 * Stand-in for ExoPlayer's RTMP extension, which no registry here serves (nor the native librtmp
 * client it wraps). It has only what the app calls: its data sources fail to open, so an RTMP
 * stream goes through the player's own error path.
 */
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class RtmpDataSourceFactory implements DataSource.Factory {

    @Override
    public DataSource createDataSource() {
        return new BaseDataSource(/* isNetwork= */ true) {
            @Override
            public long open(DataSpec dataSpec) throws IOException {
                // ExoPlayer's RtmpDataSource connects here through librtmp; this stub always
                // throws instead.
                throw new IOException("RTMP is not available in this build: " + dataSpec.uri);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                throw new IOException("RTMP is not available in this build");
            }

            @Override
            public Uri getUri() {
                return null;
            }

            @Override
            public void close() {
            }
        };
    }
}
