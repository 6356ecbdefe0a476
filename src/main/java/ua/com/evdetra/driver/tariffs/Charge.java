/*
 * Plain data holder with an id, a title and a float price, read and written only through its
 * getters and setters; Charges collects these for one order.
 */
package ua.com.evdetra.driver.tariffs;

/**
 * A titled surcharge added to the fare of an order.
 */
public class Charge {
    private long id;
    private String title;
    private float price;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }
}
