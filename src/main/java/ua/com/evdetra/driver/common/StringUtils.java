/*
 * Joins list strings with a separator between neighbours; an empty list gives an empty string.
 */
package ua.com.evdetra.driver.common;

import java.util.List;

public class StringUtils {
	public static String join(List<String> l, String separator){
		StringBuilder b = new StringBuilder();
		int size = l.size();
		for(String s : l){
			// no separator after the last element
			if(size-- > 1){
				b.append(s + separator);
			}else{
				b.append(s);
			}
		}
		return b.toString();
	}
}
