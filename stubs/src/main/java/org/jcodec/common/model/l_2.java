// Stand-in for the map host's copy of the video library's rational number: hands on to jcodec's Rational.
package org.jcodec.common.model;

public class l_2 extends Rational {

    public l_2(int num, int den) {
        super(num, den);
    }

    public static l_2 a(int num, int den) {
        return new l_2(num, den);
    }
}
