/*
 * Holds one content page's fields as public values set by the constructor; it matches the list
 * item type but has no modified value.
 */
package ngo82.ir;

public class Contents_page {
    public String title;
    public String content;
    public String download_link;
    public String featured_media;
    public Integer product_id;
    public String price;
    public Boolean isPurchased;
    public Integer id;
    public String video_link;



    /**
     * id comes first and video_link last; the boxed id, product_id and isPurchased may be null.
     */
    public Contents_page(Integer id, String title, String content, String download_link, String featured_media, Integer product_id,String price,Boolean isPurchased,String video_link) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.download_link = download_link;
        this.featured_media = featured_media;
        this.product_id = product_id;
        this.price = price;
        this.isPurchased = isPurchased;
        this.video_link = video_link;

    }
}
