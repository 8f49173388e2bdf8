// Stand-in for the Repro analytics SDK: not the real library. It records and sends nothing; each call writes one debug Log line.
package io.repro.android.tracking;

public class SearchProperties {
    private String searchString;
    private String contentCategory;

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public void setContentCategory(String contentCategory) {
        this.contentCategory = contentCategory;
    }

    @Override
    public String toString() {
        return "{searchString=" + searchString + ", contentCategory=" + contentCategory + "}";
    }
}
