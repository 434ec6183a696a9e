// Stand-in for the map host's video connection entry: UID, address, port, alias and protocol of a video stream.
package com.galdetix.android.video;

public class b_2 {

    public enum a_2 {
        f
    }

    private String uid;
    private String address;
    private int port;
    private String alias;
    private a_2 protocol;
    private int valueC;
    private int valueD;
    private boolean flag;

    public b_2() {
    }

    public String e() {
        return uid;
    }

    public String f() {
        return address;
    }

    public int h() {
        return port;
    }

    public void b(String uid) {
        this.uid = uid;
    }

    public void c(String address) {
        this.address = address;
    }

    public void b(int port) {
        this.port = port;
    }

    public void a(String alias) {
        this.alias = alias;
    }

    public void a(a_2 protocol) {
        this.protocol = protocol;
    }

    public void c(int value) {
        this.valueC = value;
    }

    public void d(int value) {
        this.valueD = value;
    }

    public void a(boolean flag) {
        this.flag = flag;
    }
}
