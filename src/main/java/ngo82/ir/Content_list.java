/*
 * Plain holder for one content item: text, media and download links, product id, price, purchase
 * flag and a modified value, all public and set once by the constructor.
 */
package ngo82.ir;

public class Content_list {
    public String title;
    public String content;
    public String download_link;
    public String featured_media;
    public Integer product_id;
    public String price;
    public Boolean isPurchased;
    public Integer id;
    public Integer modified;
    public String video_link;


    /**
     * Arguments go in with id first and modified before video_link; the boxed types let any number
     * or flag be null.
     */
    public Content_list(Integer id, String title, String content, String download_link, String featured_media, Integer product_id, String price, Boolean isPurchased, Integer modified, String video_link) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.download_link = download_link;
        this.featured_media = featured_media;
        this.product_id = product_id;
        this.price = price;
        this.isPurchased = isPurchased;
        this.modified = modified;
        this.video_link=video_link;

    }
}
