/*
 * Holds a table of regions parsed from a JSON reply as thirteen parallel string lists, where index
 * i in every list describes one row. initRegions or addItem fill the table, the ...ByID getters
 * look a row up by its ID and return a fixed default when the ID is unknown, and clear empties it.
 * It also keeps four static, space-separated ID lists shared by every instance. Each add, remove
 * or clear of those lists writes them to the default SharedPreferences, and when a list ends up
 * empty it switches off the matching filter flags in both preferences and AppPrefs. Constructing
 * an instance blanks three of these lists and reloads the fourth from preferences.
 */
package ua.com.evdetra.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.evdetra.driver.common.AppPrefs;

public class Region
{
	/**
	 * Static, so every Region instance reads and writes the same four lists. Each entry is stored
	 * as a space followed by the ID: adding 5 then 12 gives " 5 12". Each list mirrors a
	 * filter_..._list preference of the same name.
	 */
	public static String		from_regions_list		= "";
	public static String		to_regions_list			= "";
	public static String		dist_to_regions_list	= "";
	public static String		dist_to_home_list		= "";

	Context						context;
	SharedPreferences			prefs					= null;

	/**
	 * The thirteen lists below stay the same length because every add path appends exactly one
	 * element to each of them. A row's fields are therefore found by one shared index.
	 */
	private ArrayList<String>	id						= new ArrayList<String>();
	private ArrayList<String>	name					= new ArrayList<String>();
	private ArrayList<String>	price					= new ArrayList<String>();
	private ArrayList<String>	rate_passenger			= new ArrayList<String>();
	private ArrayList<String>	block_competitor		= new ArrayList<String>();

	private ArrayList<String>	block_geo				= new ArrayList<String>();
	private ArrayList<String>	special_payment			= new ArrayList<String>();
	private ArrayList<String>	chain_distance			= new ArrayList<String>();

	private ArrayList<String>	special_max				= new ArrayList<String>();
	private ArrayList<String>	special_distance		= new ArrayList<String>();
	private ArrayList<String>	idle_timer				= new ArrayList<String>();

	private ArrayList<String>	taxo_price				= new ArrayList<String>();
	private ArrayList<String>	auto_arrival			= new ArrayList<String>();

	// ====================================================================================================
	public Region(Context context)
	{
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// These resets act on the shared static fields, so creating a second Region discards
		// selections made through the first. Three of the matching preferences are blanked as
		// well, each with its own synchronous commit.
		from_regions_list = "";
		to_regions_list = "";
		dist_to_regions_list = "";
		dist_to_home_list = "";

		// ОЧИЩАЕМ СПИСКИ РЕГИОНОВ
		prefs.edit().putString("filter_from_regions_list", "").commit();
		prefs.edit().putString("filter_to_regions_list", "").commit();
		prefs.edit().putString("filter_dist_to_regions_list", "").commit();
		// The home-distance list is the only one restored from preferences, overwriting the blank
		// set just above. That selection survives construction while the other three lists start
		// empty.
		dist_to_home_list = prefs.getString("filter_dist_to_home_list", "");
	}

	// ====================================================================================================
	public void initRegions(String string)
	{
		// Rows are appended to whatever the lists already hold, and clear() empties them first if
		// a fresh table is wanted. A missing ROWS key or input that is not JSON throws before the
		// loop, is logged, and leaves the lists unchanged.
		try
		{
			String str = "";

			JSONObject jsonObj = new JSONObject(string);
			JSONArray entries = new JSONArray(jsonObj.get("ROWS").toString());

			for (int i = 0; i < entries.length(); i++)
			{
				// If an array element cannot be parsed as an object, the loop stops at that
				// element. Rows before it are kept, no list receives anything for it or for later
				// rows, and the summary log below is skipped.
				JSONObject jsonEntry = new JSONObject(entries.getString(i));

				try
				{
					// Each field has its own catch, so a missing key stores "" instead of aborting
					// the row. This keeps all thirteen lists growing by exactly one per parsed
					// row.
					id.add(jsonEntry.getString("ID"));
				}
				catch (Exception e)
				{
					id.add("");
				}

				try
				{
					name.add(jsonEntry.getString("NAME"));
				}
				catch (Exception e)
				{
					name.add("");
				}

				try
				{
					price.add(jsonEntry.getString("PRICE"));
				}
				catch (Exception e)
				{
					price.add("");
				}

				try
				{
					rate_passenger.add(jsonEntry.getString("RATE_PASSENGER").toString());
				}
				catch (Exception e)
				{
					rate_passenger.add("");
				}

				try
				{
					block_competitor.add(jsonEntry.getString("BLOCK_COMPETITOR").toString());
				}
				catch (Exception e)
				{
					block_competitor.add("");
				}

				try
				{
					block_geo.add(jsonEntry.getString("BLOCK_GEO").toString());
				}
				catch (Exception e)
				{
					block_geo.add("");
				}

				try
				{
					special_payment.add(jsonEntry.getString("SPECIAL_PAYMENT").toString());
				}
				catch (Exception e)
				{
					special_payment.add("");
				}

				try
				{
					chain_distance.add(jsonEntry.getString("CHAIN_DISTANCE").toString());
				}
				catch (Exception e)
				{
					chain_distance.add("");
				}

				try
				{
					special_distance.add(jsonEntry.getString("SPECIAL_DISTANCE").toString());
				}
				catch (Exception e)
				{
					special_distance.add("");
				}

				try
				{
					special_max.add(jsonEntry.getString("SPECIAL_MAX").toString());
				}
				catch (Exception e)
				{
					special_max.add("");
				}

				try
				{
					idle_timer.add(jsonEntry.getString("IDLE_TIMER").toString());
				}
				catch (Exception e)
				{
					idle_timer.add("");
				}

				try
				{
					taxo_price.add(jsonEntry.getString("TAXO_PRICE").toString());
				}
				catch (Exception e)
				{
					taxo_price.add("");
				}

				try
				{
					auto_arrival.add(jsonEntry.getString("AUTO_ARRIVAL").toString());
				}
				catch (Exception e)
				{
					auto_arrival.add("");
				}

				// Builds a multi-line debug dump, one block per row, which is logged once after
				// the loop finishes.
				str += "\nREGION ID " + id.get(i) + "\n" + "NAME:     " + name.get(i) + "\n" + "PRICE:     " + price.get(i) + "\n" + "RATE_PASSENGER:     " + rate_passenger.get(i) + "\n" + "BLOCK_COMPETITOR:     " + block_competitor.get(i) + "\n" + "BLOCK_GEO:     " + block_geo.get(i) + "\n" + "SPECIAL_PAYMENT:     " + special_payment.get(i) + "\n" + "SPECIAL_MAX    :     " + special_max.get(i) + "\n" + "IDLE_TIMER    :     " + idle_timer.get(i) + "\n" + "SPECIAL_DISTANCE:     " + special_distance.get(i) + "\n" + "TAXO_PRICE:     " + taxo_price.get(i) + "\n" + "CHAIN_DISTANCE:     " + chain_distance.get(i) + "\n" + "AUTO_ARRIVAL:     " + auto_arrival.get(i) + "\n---------------";
			}
			
			LogCat.v(str);
		}
		catch (JSONException e)
		{
			// Both handlers only log, so a caller gets no exception when parsing fails. Comparing
			// count() before and after the call shows whether rows were added.
			LogCat.v(e.toString());
		}
		catch (Exception e)
		{
			LogCat.v(e.toString());
		}
	}

	// ====================================================================================================
	public void addItem(String id, String name, String price, String ratePassenger, String blockCompetitor, String blockGeo, String specialPayment, String specialDistance, String specialMax, String idleTimer, String taxoPrice, String autoArrival, String chainDistance)
	{
		// The parameter order differs from the list order, with chainDistance last among the
		// parameters. Every list receives one element, nulls included, so the sizes stay equal.
		try
		{
			this.id.add(id);
			this.name.add(name);
			this.price.add(price);
			this.rate_passenger.add(ratePassenger);
			this.block_competitor.add(blockCompetitor);
			this.block_geo.add(blockGeo);
			this.special_payment.add(specialPayment);
			this.chain_distance.add(chainDistance);
			this.special_distance.add(specialDistance);
			this.special_max.add(specialMax);
			this.idle_timer.add(idleTimer);
			this.taxo_price.add(taxoPrice);
			this.auto_arrival.add(autoArrival);
		}
		catch (Exception e)
		{
			LogCat.v(e.toString());
		}
	}

	// ====================================================================================================
	public void clear()
	{
		// All thirteen lists are emptied together so their indexes stay aligned. The static ID
		// lists and the preferences are not touched.
		this.id.clear();
		this.name.clear();
		this.price.clear();
		this.rate_passenger.clear();
		this.block_competitor.clear();
		this.block_geo.clear();
		this.special_payment.clear();
		this.chain_distance.clear();
		this.special_distance.clear();
		this.special_max.clear();
		this.idle_timer.clear();
		this.taxo_price.clear();
		this.auto_arrival.clear();
	}

	// ====================================================================================================
	public int count()
	{
		// The size of name serves as the row count, and any of the lists would give the same
		// number since they grow together.
		return name.size();
	}

	// ====================================================================================================
	public String getID(int index)
	{
		// Valid indexes run from 0 to count()-1. Any other index makes ArrayList throw
		// IndexOutOfBoundsException.
		return id.get(index);
	}

	// ====================================================================================================
	public String getName(int index)
	{
		return name.get(index);
	}

	// ====================================================================================================
	public String getPrice(int index)
	{
		return price.get(index);
	}

	// ====================================================================================================
	public String getRatePassenger(int index)
	{
		return rate_passenger.get(index);
	}

	// ====================================================================================================
	public String getNameByID(String id)
	{
		LogCat.v("[RP] getNameByID: " + id);

		// indexOf compares with equals and returns the first match, so with duplicate IDs the
		// earliest row wins. A result of -1 means the ID is unknown.
		int i = this.id.indexOf(id);

		if (i > -1)
		{
			return this.name.get(i);
		}
		else return "";
	}

	// ====================================================================================================
	public String getPriceByID(String id)
	{
		// An unknown ID gives an empty string, as in getNameByID, while the remaining getters
		// below return "0".
		int i = this.id.indexOf(id);

		if (i > -1)
		{
			return this.price.get(i);
		}
		
		else return "";
	}

	// ====================================================================================================
	public String getRatePassengerByID(String id)
	{
		LogCat.v("[RP] tRatePassengerByID: " + id);

		// With an ID that is not in the table, the result is "0", not an empty string.
		int i = this.id.indexOf(id);

		if (i > -1)
		{
			return this.rate_passenger.get(i);
		}
		else return "0";
	}

	// ====================================================================================================
	public String getBlockCompetitorByID(String id)
	{
		LogCat.v("[RP] getBlockCompetitorByID: " + id);

		int i = this.id.indexOf(id);

		if (i > -1)
		{
			return this.block_competitor.get(i);
		}
		else return "0";
	}

	// ====================================================================================================
	public String getBlockGeoByID(String id)
	{
		int i = this.id.indexOf(id);

		if (i > -1)
		{
			return this.block_geo.get(i);
		}
		else return "0";
	}

	// ====================================================================================================
	public String getSpecialPaymentByID(String id)
	{
		int i = this.id.indexOf(id);

		if (i > -1)
		{
			return this.special_payment.get(i);
		}
		else return "0";
	}

	// ====================================================================================================
	public String getChainDistanceByID(String id)
	{
		int i = this.id.indexOf(id);

		if (i > -1)
		{
			// An unknown ID falls back to "1500". This is the only getter with a nonzero default,
			// so callers that parse it get a usable distance even when no row matches.
			return this.chain_distance.get(i);
		}
		else return "1500";
	}

	// ====================================================================================================
	public String getSpecialDistanceByID(String id)
	{
		int i = this.id.indexOf(id);

		if (i > -1)
		{
			return this.special_distance.get(i);
		}
		else return "0";
	}

	// ====================================================================================================
	public String getTaxoPriceByID(String id)
	{
		int i = this.id.indexOf(id);

		if (i > -1)
		{
			return this.taxo_price.get(i);
		}
		else return "0";
	}

	// ====================================================================================================
	public String getAutoArrivalByID(String id)
	{
		int i = this.id.indexOf(id);

		if (i > -1)
		{
			return this.auto_arrival.get(i);
		}
		else return "0";
	}

	// ====================================================================================================
	public String getSpecialMAXByID(String id)
	{
		int i = this.id.indexOf(id);

		if (i > -1)
		{
			return this.special_max.get(i);
		}
		else return "0";
	}

	// ====================================================================================================
	public String getIdealTimerByID(String id)
	{
		int i = this.id.indexOf(id);

		if (i > -1)
		{
			// Reads the idle_timer list, and an unknown ID gives "0".
			return this.idle_timer.get(i);
		}
		else return "0";
	}

	// ====================================================================================================
	public void addFromRegionsList(String id)
	{
		// No duplicate check is made, so adding 12 twice gives " 12 12", and removeFromRegionsList
		// later deletes both entries. commit() writes synchronously, so the preference matches the
		// static field by the time this returns.
		from_regions_list += " " + id;
		prefs.edit().putString("filter_from_regions_list", from_regions_list).commit();
	}

	// ====================================================================================================
	public void removeFromRegionsList(String id)
	{
		// Deletes every whole " " + id entry, e.g. removing "12" from " 5 12" leaves " 5", and
		// removing "1" from " 5 12" changes nothing. An ID not in the list leaves it unchanged.
		from_regions_list = from_regions_list.replaceAll(" " + java.util.regex.Pattern.quote(id) + "(?= |$)", "");
		// The result is saved even when id was absent and the string did not change.
		prefs.edit().putString("filter_from_regions_list", from_regions_list).commit();

		// Если оба пустые - выключаем поиск по регионам
		if (from_regions_list.equals("") && to_regions_list.equals(""))
		{
			// Region filtering and its auto-response are switched off only when both the from and
			// to lists are empty; a non-empty to list keeps them on. Preferences and the in-memory
			// AppPrefs flags are updated together, so readers of either see the same state.
			prefs.edit().putBoolean("filter_region_active", false).commit();
			prefs.edit().putBoolean("filter_region_autoresp", false).commit();
			AppPrefs.FILTER_REGION_ACTIVE = false;
			AppPrefs.FILTER_REGION_AUTORESP = false;
		}
	}

	// ====================================================================================================
	public void clearFromRegionsList()
	{
		// After this line the from list is always empty. Whether the region flags turn off below
		// therefore depends only on to_regions_list.
		from_regions_list = "";
		prefs.edit().putString("filter_from_regions_list", from_regions_list).commit();

		// Если оба пустые - выключаем поиск по регионам
		if (from_regions_list.equals("") && to_regions_list.equals(""))
		{
			prefs.edit().putBoolean("filter_region_active", false).commit();
			prefs.edit().putBoolean("filter_region_autoresp", false).commit();
			AppPrefs.FILTER_REGION_ACTIVE = false;
			AppPrefs.FILTER_REGION_AUTORESP = false;
		}
	}

	// ====================================================================================================
	public void addToRegionsList(String id)
	{
		// This works like addFromRegionsList, with the same leading-space entries and no duplicate
		// check.
		to_regions_list += " " + id;
		prefs.edit().putString("filter_to_regions_list", to_regions_list).commit();
	}

	// ====================================================================================================
	public void removeToRegionsList(String id)
	{
		// Every whole entry equal to id is deleted. The lookahead keeps "1" from matching the
		// start of "12".
		to_regions_list = to_regions_list.replaceAll(" " + java.util.regex.Pattern.quote(id) + "(?= |$)", "");
		prefs.edit().putString("filter_to_regions_list", to_regions_list).commit();

		// Если оба пустые - выключаем поиск по регионам
		if (from_regions_list.equals("") && to_regions_list.equals(""))
		{
			prefs.edit().putBoolean("filter_region_active", false).commit();
			prefs.edit().putBoolean("filter_region_autoresp", false).commit();
			AppPrefs.FILTER_REGION_ACTIVE = false;
			AppPrefs.FILTER_REGION_AUTORESP = false;
		}
	}

	// ====================================================================================================
	public void clearToRegionsList()
	{
		// The to list is now empty, so the flags below turn off only if the from list is empty
		// too.
		to_regions_list = "";
		prefs.edit().putString("filter_to_regions_list", to_regions_list).commit();

		// Если оба пустые - выключаем поиск по регионам
		if (from_regions_list.equals("") && to_regions_list.equals(""))
		{
			prefs.edit().putBoolean("filter_region_active", false).commit();
			prefs.edit().putBoolean("filter_region_autoresp", false).commit();
			AppPrefs.FILTER_REGION_ACTIVE = false;
			AppPrefs.FILTER_REGION_AUTORESP = false;
		}
	}

	// ====================================================================================================
	public void addDistToRegionsList(String id)
	{
		// This list has its own pair of flags, independent of the from/to lists.
		dist_to_regions_list += " " + id;
		prefs.edit().putString("filter_dist_to_regions_list", dist_to_regions_list).commit();
	}

	// ====================================================================================================
	public void removeDistToRegionsList(String id)
	{
		dist_to_regions_list = dist_to_regions_list.replaceAll(" " + java.util.regex.Pattern.quote(id) + "(?= |$)", "");
		prefs.edit().putString("filter_dist_to_regions_list", dist_to_regions_list).commit();

		// Если пустой - выключаем фильтр и автоответ по расстоянию до регионов
		if (dist_to_regions_list.equals(""))
		{
			// Emptying this list switches off both the distance-to-region filter and its
			// auto-response, whatever the from/to lists hold.
			prefs.edit().putBoolean("filter_dist_to_region_active", false).commit();
			prefs.edit().putBoolean("filter_dist_to_region_autoresp", false).commit();

			AppPrefs.FILTER_DIST_TO_REGION_ACTIVE = false;
			AppPrefs.FILTER_DIST_TO_REGION_AUTORESP = false;
		}
	}

	// ====================================================================================================
	public void clearDistToRegionsList()
	{
		// The emptiness check that follows is always true at this point, so clearing always
		// disables both distance-to-region flags.
		dist_to_regions_list = "";
		prefs.edit().putString("filter_dist_to_regions_list", dist_to_regions_list).commit();

		// Если пустой - выключаем фильтр и автоответ по расстоянию до регионов
		if (dist_to_regions_list.equals(""))
		{
			prefs.edit().putBoolean("filter_dist_to_region_active", false).commit();
			prefs.edit().putBoolean("filter_dist_to_region_autoresp", false).commit();

			AppPrefs.FILTER_DIST_TO_REGION_ACTIVE = false;
			AppPrefs.FILTER_DIST_TO_REGION_AUTORESP = false;
		}
	}

	// ====================================================================================================
	public void addDistToHomeList(String id)
	{
		// Entries are appended to the value the constructor loaded from preferences, so this list
		// keeps growing across Region instances until it is removed from or cleared.
		dist_to_home_list += " " + id;
		prefs.edit().putString("filter_dist_to_home_list", dist_to_home_list).commit();
	}

	// ====================================================================================================
	public void removeDistToHomeList(String id)
	{
		// Removal is whole-entry, as in the other lists: removing "3" from " 3 30" leaves " 30".
		dist_to_home_list = dist_to_home_list.replaceAll(" " + java.util.regex.Pattern.quote(id) + "(?= |$)", "");
		prefs.edit().putString("filter_dist_to_home_list", dist_to_home_list).commit();

		// Если пустой - выключаем автоответ по расстоянию до дома
		if (dist_to_home_list.equals(""))
		{
			// Only the auto-response flag is tied to this list, and no active flag is changed
			// here.
			prefs.edit().putBoolean("filter_dist_to_home_autoresp", false).commit();
			AppPrefs.FILTER_DIST_TO_HOME_AUTORESP = false;
		}
	}

	// ====================================================================================================
	public void clearDistToHomeList()
	{
		// Because the list was just emptied, the branch below always runs and the auto-response is
		// always turned off.
		dist_to_home_list = "";
		prefs.edit().putString("filter_dist_to_home_list", dist_to_home_list).commit();

		// Если пустой - выключаем автоответ по расстоянию до дома
		if (dist_to_home_list.equals(""))
		{
			prefs.edit().putBoolean("filter_dist_to_home_autoresp", false).commit();
			AppPrefs.FILTER_DIST_TO_HOME_AUTORESP = false;
		}
	}
	
	// ====================================================================================================
	public void setDistToHomeList(String dist_to_home_list)
	{
		// The caller's string replaces the whole list as is. Removal only finds entries that are
		// preceded by a space, so a value such as "5 12" lets " 12" be removed but not the leading
		// "5". An empty argument disables the auto-response.
		Region.dist_to_home_list = dist_to_home_list;
		prefs.edit().putString("filter_dist_to_home_list", Region.dist_to_home_list).commit();

		// Если пустой - выключаем автоответ по расстоянию до дома
		if (Region.dist_to_home_list.equals(""))
		{
			prefs.edit().putBoolean("filter_dist_to_home_autoresp", false).commit();
			AppPrefs.FILTER_DIST_TO_HOME_AUTORESP = false;
		}
	}
	// ====================================================================================================
}
