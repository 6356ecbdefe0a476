package ua.com.evdetra.driver.tariffs;

import java.util.ArrayList;

/**
 * The charges of one order.
 */
public class Charges extends ArrayList<Charge> {
}
