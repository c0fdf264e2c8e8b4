/*
 * Holds one order's ids, name, creation value, image and download link, and total, in
 * package-visible fields.
 */
package ngo82.ir;

public class Order {
    Integer id;
    Integer product_id;
    String name;
    Integer date_created;
    String download_link;
    String featured_media;
    String total;

    /**
     * Parameter order differs from field order: product comes after name, and download_link is
     * last.
     */
    public Order(Integer id, String name, Integer product, Integer date_created, String featured_media, String total, String download_link) {
        this.id = id;
        this.name = name;
        this.featured_media = featured_media;
        this.total = total;
        this.product_id = product;
        this.date_created = date_created;
        this.download_link = download_link;
    }
}
