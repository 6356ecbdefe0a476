package ua.com.evdetra.driver.common;

/** A point of an order's track (element type of Order's location list). */
public class AdvLocation {
}
