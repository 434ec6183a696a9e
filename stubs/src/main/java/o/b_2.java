// Stand-in for the map host's copy of the video library's sequence encoder: hands on to jcodec's AndroidSequenceEncoder.
package o;

import android.graphics.Bitmap;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.h_2;
import org.jcodec.common.model.l_2;

import java.io.IOException;

public class b_2 extends AndroidSequenceEncoder {

    public b_2(h_2 out, l_2 fps) throws IOException {
        super(out, fps);
    }

    public void n(Bitmap bitmap) throws IOException {
        encodeImage(bitmap);
    }

    public void h() throws IOException {
        finish();
    }
}
