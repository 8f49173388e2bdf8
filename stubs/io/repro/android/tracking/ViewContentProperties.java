// Stand-in for the Repro analytics SDK: not the real library. It records and sends nothing; each call writes one debug Log line.
package io.repro.android.tracking;

public class ViewContentProperties {
    private String contentName;

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    @Override
    public String toString() {
        return "{contentName=" + contentName + "}";
    }
}
