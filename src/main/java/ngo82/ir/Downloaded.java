/*
 * Holds one downloaded item's id, name, image address and download link, all set once in the
 * constructor and package-visible.
 */
package ngo82.ir;

public class Downloaded {
    Integer id;
    String name;
    String featured_media;
    String download_link;


    public Downloaded(Integer id, String name, String featured_media, String download_link) {
        this.id = id;
        this.name = name;
        this.featured_media = featured_media;
        this.download_link = download_link;

    }
}
