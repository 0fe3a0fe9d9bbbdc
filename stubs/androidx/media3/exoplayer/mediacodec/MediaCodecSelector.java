// Stand-in for media3's MediaCodecSelector (Google's repository can't be reached here): lists the decoders for a MIME
// type; DEFAULT asks the platform's MediaCodecList.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import android.os.Build;
import java.util.ArrayList;
import java.util.List;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
        List<MediaCodecInfo> out = new ArrayList<>();
        for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) continue;
                boolean q = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                out.add(new MediaCodecInfo(info.getName(), mimeType,
                    q && info.isHardwareAccelerated(), q && info.isSoftwareOnly()));
            }
        }
        return out;
    };

    List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder);
}
