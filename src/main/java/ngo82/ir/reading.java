/*
 * Holds one entry of the reading list: id, title, cover image link, file path and current page,
 * set only through the constructor.
 */
package ngo82.ir;

public class reading {
    Integer id,current_page;
    String title,featured_media,filename;
    public reading(Integer id, String title, String featured_media,String filename, Integer current_page) {
        this.id = id;
        this.title = title;
        this.featured_media=featured_media;
        this.filename = filename;
        this.current_page = current_page;
    }

}
