/*
 * Holds price categories parsed from a JSON array of objects with id, name and index. Three
 * parallel lists store them, and lookups find a position by id or by index and return the name at
 * that position.
 */
package ua.com.evdetra.driver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceCategory {

	/**
	 * The lists run in parallel: position i in each one describes the same category.
	 */
	private ArrayList<String> id = new ArrayList<String>();
	private ArrayList<String> name = new ArrayList<String>();
	private ArrayList<String> index = new ArrayList<String>();	

	public void setPriceCategory(String json_result){
	    try {
	    	LogCat.v("[PCG] json_result: " + json_result);
	    	
	    	// The text is parsed before clearAll, so a response that is not a JSON array is logged
	    	// and leaves the previous categories in place.
	    	JSONArray jsonMainObj = new JSONArray(json_result);
			clearAll();
	    	for (int i=0; i<jsonMainObj.length(); i++){
	    		// Each element is taken as a string and parsed again as an object.
	    		JSONObject jsonCategory = new JSONObject(jsonMainObj.getString(i));

	    		id.add(jsonCategory.getString("id"));
	    		name.add(jsonCategory.getString("name"));
	    		index.add(jsonCategory.getString("index"));
	    		
	    		LogCat.v("[PCG]    Category id: " + id.get(i));
	    		LogCat.v("[PCG]  Category name: " + name.get(i));
	    		LogCat.v("[PCG] Category index: " + index.get(i));
	    	}	    	
	    } catch (Exception e) {
	    	LogCat.v(e.toString());
	    }
	}
	
	private void clearAll() {
		id.clear();
		name.clear();
		index.clear();		
	}
	
	/**
	 * A missing index0 makes indexOf return -1, get(-1) throws, and the catch leaves "" as the
	 * result; with duplicates, the first match wins.
	 */
	public String getNameByIndex(String index0){
	    String category = "";
		try {
			category = name.get(index.indexOf(index0));
		} catch (Exception e) {
	    	LogCat.v(e.toString());
		}
		return category;
	}

	/**
	 * Same lookup keyed on id, with the same "" result for an unknown id.
	 */
	public String getNameById(String id0){
	    String category = "";
		try {
			category = name.get(id.indexOf(id0));
		} catch (Exception e) {
	    	LogCat.v(e.toString());
		}
		return category;
	}

	
}
