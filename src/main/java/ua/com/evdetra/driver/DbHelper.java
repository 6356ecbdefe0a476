/*
 * Defines the app's local SQLite schema as nested holders of column-name constants and CREATE
 * TABLE statements, plus a process-wide SQLiteOpenHelper that builds and migrates that schema. On
 * first open, onCreate runs each table's statement in turn. When DB_VERSION exceeds the stored
 * version, onUpgrade rebuilds every table from its current statement inside one transaction,
 * keeping the data of the columns that both the old and new layouts have. GetColumns supplies the
 * column lists that drive that copy. Callers reach the database through getInstance, which hands
 * out one shared helper tied to the application context.
 */
package ua.com.evdetra.driver;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.com.evdetra.driver.common.Log;
import ua.com.evdetra.driver.common.StringUtils;

public class DbHelper extends SQLiteOpenHelper {
	/**
	 * Name of the database file that SQLiteOpenHelper opens in the app's database directory.
	 */
	public static final String		DB_NAME							= "gpstaxi";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file. Raising it
	 * makes the next open call onUpgrade, which rebuilds all tables from the CREATE_TABLE strings
	 * below, so any schema edit needs a bump to reach installed copies.
	 */
	public static final int			DB_VERSION						= 84;
	/**
	 * Shared helper created lazily by getInstance. Access to it is guarded by the class lock,
	 * since both static methods that touch it are synchronized.
	 */
	private static DbHelper		sInstance;
	private static final String			TAG = "DebugLog";


	/**
	 * Column names for the orders table. Each value is the real column name, and upgradeTable
	 * copies data by name, so changing a value renames the column and drops the data stored under
	 * the old name.
	 */
	public static class Orders {

		public static final String	TABLE_NAME							= "orders";

		public static final String	ORDER_ID							= "OrderID";
		public static final String	ADDRESS								= "address";
		public static final String	PHONE								= "phone";
		public static final String	PHONE_SCR							= "phone_scr";
		public static final String PRED_TIME = "predTime";
        public static final String FILTER_NAME                          = "filter_name";
        public static final String FILTER_DIST                          = "filter_dist";
        public static final String REFUSAL_CAUSE                        = "refusal_cause";
        public static final String FURGENT								= "furgent";
        public static final String FURGENT_PRICE						= "furgent_price";
        public static final String RESPOND_XTYPE                        = "respond_xtype";
        public static final String ONSPOT_TIME                          = "onspot_time";
        public static final String ONSPOT_DURATION                      = "onspot_duration";
        public static final String ONSPOT_DISTANCE                      = "onspot_distance";
        public static final String WORK_LAT                             = "Work_lat";
        public static final String WORK_LON                             = "Work_lon";
        public static final String FINISH_LAT                           = "Finish_lat";
        public static final String FINISH_LON                           = "Finish_lon";
        public static final String ONSPOT_LAT                           = "Onspot_lat";
        public static final String ONSPOT_LON                           = "Onspot_lon";
        public static final String DATE_FEED                            = "date_feed";
        public static final String START_TIME                           = "startTime";
		public static final String STOP_TIME							= "stopTime";
		public static final String LOAD_TIME							= "loadTime";
		public static final String LENGTH								= "length";
		public static final String DOWN_TIME							= "downTime";
		public static final String COST									= "cost";
		public static final String REAL_COST							= "RealCost";
		public static final String INDERMEDIATE_DOWNTIME				= "intermediateDowntime";
		public static final String LOW_SPEED_TIME						= "lowSpeedTime";
		public static final String LOW_SPEED_LENGTH                     = "lowSpeedLength";
		public static final String CLIENT_ID							= "clientId";
		public static final String TARIFF_ID							= "TariffId";
		public static final String TARIFF_NAME							= "TariffName";
		public static final String STATUS								= "Status";
		public static final String REDIAL								= "redial";
		public static final String FTRANS                               = "ftrans";
		public static final String FOBJ_CLIENT                          = "fobj_client";
		public static final String XPRICE_FIXED                         = "xprice_fixed";
		public static final String DISCOUNT								= "Discount";
		public static final String FROMACC								= "FromAcc";
		public static final String FRATIO								= "FRatio";
		public static final String FSTAND								= "FStand";
		public static final String FRATIO_COST							= "FRatioCost";
		
		public static final String ID_TARIFF							= "IdTariff";
		public static final String FDISCOUNT_DRIVER                     = "fdiscount_driver";
		public static final String FPRICE_STATIC_ENABLED                = "fprice_static_enable";
		public static final String FPAY_FROM_DRIVER                     = "fpay_from_driver";
		public static final String FPAY_REGION_DRIVER                   = "fpay_region_driver";
        public static final String FPERCENT_REGION_DRIVER_COST          = "fpercent_region_driver_cost";
        public static final String FPAY_REGION_NAME                     = "fpay_region_name";
        public static final String ASK_BONUS                            = "ask_bonus";
        public static final String RATING_CLIENT						= "rating_client";
		public static final String TOTAL_RATING_CLIENT					= "total_rating_client";

		/**
		 * Besides its own columns, an order row carries a copy of the tariff parameters under the
		 * Tariffs column names, so those values live on the order itself. Column names within one
		 * statement must be unique: Orders.ID_TARIFF and Tariffs.ID_TARIFF are both "IdTariff",
		 * and only the Orders one is listed. SQLite has no DATE or BOOLEAN storage class, so those
		 * declarations get NUMERIC affinity. Columns with a default, such as rating_client 0,
		 * receive it in rows copied during an upgrade from a table that lacked them; the others
		 * become NULL.
		 */
		public static final String	CREATE_TABLE						= "create table " +
																				TABLE_NAME +
																				" ( _id integer primary key autoincrement, " +
																				ORDER_ID +
																				" TEXT, " +
																				ADDRESS +
																				" TEXT, " +
																				PHONE +
																				" TEXT, " +
																				PHONE_SCR +
																				" TEXT, " +
                                                                                PRED_TIME + " DATE, " +
                                                                                FILTER_NAME + " TEXT, " +
                                                                                FILTER_DIST + " FLOAT default 0.0, " +
                                                                                REFUSAL_CAUSE + " TEXT default '', " +
                                                                                FURGENT + " TEXT default '0', " +
                                                                                FURGENT_PRICE + " TEXT default '', " +
																				START_TIME +
																				" DATE, " +
																				ONSPOT_TIME +
																				" DATE, " +
																				ONSPOT_DURATION + " FLOAT default 0.0, " +
																				ONSPOT_DISTANCE + " FLOAT default 0.0, " +
																				RESPOND_XTYPE + " TEXT default '0', " +
                                                                                DATE_FEED + " DATE, " +
                                                                                STOP_TIME +
																				" DATE, " +
																				LOAD_TIME +
																				" DATE, " +
																				LENGTH +
																				" FLOAT, " +
																				DOWN_TIME +
																				" FLOAT, " +
																				COST +
																				" FLOAT, " +
																				REAL_COST +
																				" FLOAT, " +
																				INDERMEDIATE_DOWNTIME +
																				" FLOAT, " +
																				LOW_SPEED_TIME +
																				" FLOAT, " +
																				LOW_SPEED_LENGTH +
																				" FLOAT, " +
																				CLIENT_ID +
																				" INTEGER, " +
																				TARIFF_ID +
																				" INTEGER, " +
																				TARIFF_NAME +
																				" TEXT, " +
																				Tariffs.MAX_LOW_SPEED +
																				" FLOAT, " +
																				Tariffs.LOW_SPEED_MINUTES +
																				" FLOAT, " +
																				Tariffs.FREE_KILOMETERS +
																				" FLOAT, " +
																				Tariffs.KILOMETER_COST +
																				" FLOAT, " +
																				Tariffs.DOWNTIME_COST +
																				" FLOAT, " +
																				Tariffs.MIN_COST +
																				" FLOAT, " +
																				Tariffs.MINUTE_COST +
																				" FLOAT, " +
																				Tariffs.FREE_DOWNTIME_MINUTES +
																				" FLOAT, " +
																				Tariffs.FREE_MINUTES +
																				" FLOAT, " +
																				Tariffs.INDERMEDIATE_DOWNTIME_COST +
																				" FLOAT, " +
																				Tariffs.DIFF_KILOMETERS_COST +
																				" TEXT, " +
																				Tariffs.IS_DIFF_KILOMETERS_COST +
																				" BOOLEAN, " +
																				ID_TARIFF +
																				" TEXT, " +
																				DISCOUNT +
																				" TEXT, " +
																				FROMACC +
																				" TEXT, " +
																				FRATIO +
																				" TEXT, " +
																				FSTAND +
																				" TEXT, " +
																				FRATIO_COST +
																				" TEXT, " +
																				FDISCOUNT_DRIVER + " TEXT, "+
																				FPRICE_STATIC_ENABLED + " FLOAT, "+
																				FPAY_FROM_DRIVER + " FLOAT, "+
																				FPAY_REGION_DRIVER + " FLOAT, "+
																				FPERCENT_REGION_DRIVER_COST + " FLOAT, "+
																				FPAY_REGION_NAME + " TEXT, "+
																				Tariffs.TARIFF_TYPE + " TEXT, "+
																				Tariffs.SUPPLY + " FLOAT,"+
                                                                                REDIAL + " TEXT, " +
                                                                                FTRANS + " TEXT, " +
                                                                                FOBJ_CLIENT + " TEXT, " +
                                                                                XPRICE_FIXED + " TEXT, " +
                                                                                RATING_CLIENT + " INTEGER default 0, " +
                                                                                TOTAL_RATING_CLIENT + " INTEGER default 0, " +
                                                                                ONSPOT_LAT + " FLOAT, " +
                                                                                ONSPOT_LON + " FLOAT, " +
                                                                                WORK_LAT + " FLOAT, " +
                                                                                WORK_LON + " FLOAT, " +
                                                                                FINISH_LAT + " FLOAT, " +
                                                                                FINISH_LON + " FLOAT, " +
                                                                                ASK_BONUS + " TEXT, " +
																				STATUS +
																				" TEXT )";

	}

	/**
	 * Tariff definitions. Several of these column names are reused in the orders table, so
	 * changing a value here also renames an orders column.
	 */
	public static class Tariffs {
		public static final String	TABLE_NAME							= "tariffs";

		public static final String	NAME								= "NAME";
		public static final String	MAX_LOW_SPEED						= "MaxLowSpeed";
		public static final String	LOW_SPEED_MINUTES					= "LowSpeedMinutes";
		public static final String	FREE_KILOMETERS						= "FreeKilometers";
		public static final String	KILOMETER_COST						= "KilometerCost";
		public static final String	DOWNTIME_COST						= "DowntimeCost";
		public static final String	MIN_COST							= "MinCost";
		public static final String	MINUTE_COST							= "MinuteCost";
		public static final String	FREE_DOWNTIME_MINUTES				= "FreeDowntimeMinutes";
		public static final String	FREE_MINUTES						= "FreeMinutes";
		public static final String	INDERMEDIATE_DOWNTIME_COST			= "IntermediateDowntimeCost";
		public static final String	DIFF_KILOMETERS_COST				= "DiffKilometersCost";
		public static final String	IS_DIFF_KILOMETERS_COST				= "IsDiffKilometersCost";
		public static final String	DEFAULT								= "IsDefault";
		
		public static final String	TARIFF_TYPE							= "TariffType";
		public static final String	SUPPLY								= "Supply";
		public static final String	ID_TARIFF							= "IdTariff";

		/**
		 * IsDiffKilometersCost is declared INTEGER here but BOOLEAN in the orders copy; SQLite
		 * gives both numeric affinity, so values compare the same way.
		 */
		public static final String	CREATE_TABLE						= "create table " +
																				TABLE_NAME +
																				" ( _id integer primary key autoincrement, " +
																				NAME +
																				" TEXT, " +
																				MAX_LOW_SPEED +
																				" FLOAT, " +
																				LOW_SPEED_MINUTES +
																				" FLOAT, " +
																				FREE_KILOMETERS +
																				" FLOAT, " +
																				FREE_MINUTES +
																				" FLOAT, " +
																				KILOMETER_COST +
																				" FLOAT, " +
																				DOWNTIME_COST +
																				" FLOAT, " +
																				MIN_COST +
																				" FLOAT, " +
																				MINUTE_COST +
																				" FLOAT, " +
																				FREE_DOWNTIME_MINUTES +
																				" FLOAT, " +
																				INDERMEDIATE_DOWNTIME_COST +
																				" FLOAT, " +
																				DIFF_KILOMETERS_COST +
																				" TEXT, " +
																				IS_DIFF_KILOMETERS_COST +
																				" INTEGER, " +
																				DEFAULT +
																				" INTEGER, " +
																				TARIFF_TYPE + " TEXT, "+
																				SUPPLY + " FLOAT, "+
																				ID_TARIFF + " TEXT )";

	}

	/**
	 * Location fixes. Order_Id is a plain integer link to an order, with no foreign-key
	 * constraint, so deleting an order does not remove its locations.
	 */
	public static class Locations {

		public static final String	TABLE_NAME							= "locations";

		public static final String	ORDER_ID							= "Order_Id";
		public static final String	ALTITUDE							= "Altitude";
		public static final String	LATITUDE							= "Latitude";
		public static final String	LONGITUDE							= "Longitude";
		public static final String	ORDER_POINT							= "Order_Point";
		public static final String	INFO								= "Info";
		public static final String	TIME								= "Time";

		public static final String	CREATE_TABLE						= "create table " +
																				TABLE_NAME +
																				" ( _id integer primary key autoincrement, " +
																				ORDER_ID +
																				" INTEGER, " +
																				ALTITUDE +
																				" FLOAT, " +
																				LATITUDE +
																				" FLOAT, " +
																				LONGITUDE +
																				" FLOAT, " +
																				ORDER_POINT +
																				" INTEGER, " +
																				INFO +
																				" TEXT, " +
																				TIME +
																				" FLOAT )";

	}

	/**
	 * Client records keyed by phone text. The DISCOUNTER column name is spelled as stored, and
	 * upgrades copy columns by exact name, so editing that string would drop the existing values.
	 */
	public static class Clients {

		public static final String	TABLE_NAME							= "clients";

		public static final String	PHONE								= "phone";
		public static final String	DISPLAY_NAME						= "display_name";
		public static final String	DISCOUNTER							= "dicsounter";

		public static final String	CREATE_TABLE						= "create table " +
																				TABLE_NAME +
																				" ( _id integer primary key autoincrement, " +
																				PHONE +
																				" TEXT, " +
																				DISPLAY_NAME +
																				" TEXT, " +
																				DISCOUNTER + " FLOAT )";

	}

	/**
	 * Charges per tariff, linked by the integer TariffId. OrderCharges below has the same shape
	 * but is linked by OrderId.
	 */
	public static class Charges {

		public static final String	TABLE_NAME							= "charges";

		public static final String	TITLE								= "title";
		public static final String	TARIFF_ID							= "TariffId";
		public static final String	VALUE								= "value";

		public static final String	CREATE_TABLE						= "create table " +
																				TABLE_NAME +
																				" ( _id integer primary key autoincrement, " +
																				TITLE +
																				" TEXT, " +
																				TARIFF_ID +
																				" INTEGER, " +
																				VALUE + " FLOAT )";

	}

	public static class OrderCharges {

		public static final String	TABLE_NAME							= "OrderCharges";

		public static final String	TITLE								= "title";
		public static final String	ORDER_ID							= "OrderId";
		public static final String	VALUE								= "value";

		public static final String	CREATE_TABLE						= "create table " +
																				TABLE_NAME +
																				" ( _id integer primary key autoincrement, " +
																				TITLE +
																				" TEXT, " +
																				ORDER_ID +
																				" INTEGER, " +
																				VALUE + " FLOAT )";

	}

	/**
	 * Journal entries with a DATE time, three text fields, and integer status and notify values.
	 */
	public static class Journal {

		public static final String	TABLE_NAME							= "journal";

		public static final String	TIME								= "time";
		public static final String	IVENT								= "ivent";
		public static final String	CONTENT								= "content";
		public static final String	ARTICUL								= "articul";
		public static final String	STATUS								= "status";
		public static final String	NOTIFY								= "notify";

		public static final String	CREATE_TABLE						= "create table " +
																				TABLE_NAME +
																				" ( _id integer primary key autoincrement, " +
																				TIME +
																				" DATE, " +
																				IVENT +
																				" TEXT, " +
																				CONTENT +
																				" TEXT, " +
																				ARTICUL +
																				" TEXT, " +
																				STATUS +
																				" INTEGER, " +
																				NOTIFY + " INTEGER )";

	}
	
	/**
	 * Driver and card details, all stored as text except compensation, which is 0 when an insert
	 * does not supply it.
	 */
	public static class DriverCard {
		
		public static final String 	TABLE_NAME							= "driver_card";
		
		public static final String 	DRIVER_ID							= "driver_id";
		public static final String 	COLLSIGN							= "collsign";
		public static final String 	UUID_KEY							= "uuid_key";
		public static final String 	CITY_ID								= "city_id";
		public static final String 	USER_PHONE							= "phone";
		public static final String 	CARD_HOLDER							= "cardHolder";
		public static final String 	CARD_PAN							= "card_pan";
		public static final String 	CARD_TYPE							= "card_type";
		public static final String 	COMPENSATION						= "compensation";
		public static final String 	REC_TOKEN 							= "rec_token";
		
		public static final String	CREATE_TABLE						= "create table " +
																				TABLE_NAME +
																				" ( _id integer primary key autoincrement, " +
																				DRIVER_ID +
																				" TEXT, " +
																				COLLSIGN +
																				" TEXT, " +
																				UUID_KEY +
																				" TEXT, " +
																				CITY_ID +
																				" TEXT, " +
																				USER_PHONE +
																				" TEXT, " +
																				CARD_HOLDER +
																				" TEXT, " +
																				CARD_PAN +
																				" TEXT, " +
																				CARD_TYPE +
																				" TEXT, " +
																				COMPENSATION +
																				" INTEGER default 0, " + 
																				REC_TOKEN +
																				" TEXT )";
		
	}

	/**
	 * Server address entries. Ports are declared TEXT, so readers get strings rather than numbers.
	 */
	public static class URLs {

		public static final String	TABLE_NAME							= "urls";

		public static final String	URL_ID								= "url_id";
		public static final String	URL_NAME							= "url_name";
		public static final String	URL_ADDRESS							= "url_address";
		public static final String	MAP_PORT							= "map_port";
		public static final String	DRV_PORT							= "drv_port";
		public static final String	URL_PORT							= "url_port";

		public static final String	CREATE_TABLE						= "create table " +
																				TABLE_NAME +
																				" ( _id integer primary key autoincrement, " +
																				URL_ID +
																				" TEXT, " +
																				URL_NAME +
																				" TEXT, " +
																				URL_ADDRESS +
																				" TEXT, " +
																				MAP_PORT +
																				" TEXT, " +
																				DRV_PORT +
																				" TEXT, " +
																				URL_PORT + " TEXT )";

	}

	/**
	 * Opens nothing yet: SQLiteOpenHelper defers creating or opening the file until the first
	 * getReadableDatabase or getWritableDatabase call. The null factory selects the default
	 * cursor.
	 */
	public DbHelper(Context context) {
	    super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Called by SQLiteOpenHelper only when the database file has no version yet, that is, on first
	 * use.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	    String sqlExec = Orders.CREATE_TABLE;
		// All nine statements share one try block, so a failure skips the remaining ones. The
		// exception is only logged, so the helper still records DB_VERSION. Tables that were not
		// created stay absent until a later upgrade, where upgradeTable creates any table that
		// GetColumns cannot read.
		try {
			db.execSQL(sqlExec);
			sqlExec = Tariffs.CREATE_TABLE;
			db.execSQL(sqlExec);
			sqlExec = Locations.CREATE_TABLE;
			db.execSQL(sqlExec);
			sqlExec = Clients.CREATE_TABLE;
			db.execSQL(sqlExec);
			sqlExec = Charges.CREATE_TABLE;
			db.execSQL(sqlExec);
			sqlExec = OrderCharges.CREATE_TABLE;
			db.execSQL(sqlExec);
			sqlExec = Journal.CREATE_TABLE;
			db.execSQL(sqlExec);
			sqlExec = DriverCard.CREATE_TABLE;
			db.execSQL(sqlExec);
			sqlExec = URLs.CREATE_TABLE;
			db.execSQL(sqlExec);
		} catch (Exception e) {
			    Log.e(null, e);
		}
	}

	/**
	 * Ignores oldVersion and newVersion. Every upgrade, whatever the jump, rebuilds all tables
	 * from their current statements, so a single path covers every earlier version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    changeDataBaseSafe(db);
	}

    private void changeDataBaseSafe(SQLiteDatabase db) {
        // One transaction wraps all nine rebuilds. SQLite DDL is transactional, so if any step
        // throws, the renames, creates, copies and drops done so far roll back and the old tables
        // stay as they were.
        db.beginTransaction();
        try {
			upgradeTable(db, Orders.TABLE_NAME, Orders.CREATE_TABLE);
			upgradeTable(db, Tariffs.TABLE_NAME, Tariffs.CREATE_TABLE);
			upgradeTable(db, Locations.TABLE_NAME, Locations.CREATE_TABLE);
			upgradeTable(db, Clients.TABLE_NAME, Clients.CREATE_TABLE);
			upgradeTable(db, Charges.TABLE_NAME, Charges.CREATE_TABLE);
			upgradeTable(db, OrderCharges.TABLE_NAME, OrderCharges.CREATE_TABLE);
			upgradeTable(db, Journal.TABLE_NAME, Journal.CREATE_TABLE);
			upgradeTable(db, DriverCard.TABLE_NAME, DriverCard.CREATE_TABLE);
			upgradeTable(db, URLs.TABLE_NAME, URLs.CREATE_TABLE);
            // Reached only if no upgradeTable call threw. Without this mark, endTransaction rolls
            // everything back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(null, e);
            // Rethrown so that opening the database fails instead of reporting success.
            // SQLiteOpenHelper then leaves the stored version unchanged, and the next open retries
            // the upgrade.
            throw new RuntimeException(e);
        } finally {
            // Always ends the transaction, committing only if it was marked successful above.
            db.endTransaction();
        }
    }

    // Recreates the table with the new schema and copies over the columns both schemas share
    private void upgradeTable(SQLiteDatabase db, String tableName, String createTableSQL) {
        // Columns of the table as it stands before any change. This is null when the table does
        // not exist, because GetColumns catches the query error.
        List<String> newColumns = GetColumns(db, tableName);
        // With no readable table, it is simply created from the current statement and there is
        // nothing to copy.
        if (newColumns == null || newColumns.size() == 0) {
            db.execSQL(createTableSQL);
        } else {
            // The existing table is moved aside under temp_ plus its name; for example, orders
            // becomes temp_orders, which frees the original name for the new layout.
            String tempName = "temp_" + tableName;
            db.execSQL("ALTER table " + tableName + " RENAME TO '" + tempName + "'");
            // Creates the table under its original name with the current columns and defaults.
            db.execSQL(createTableSQL);
            // Despite its name, this list holds the columns of the table just created, that is,
            // the current schema.
            List<String> oldColumns = GetColumns(db, tableName);
            // Keeps the intersection by exact string match, in the existing table's column order.
            // If the old table had _id, phone, legacy and the new one has _id, phone, ask_bonus,
            // the list becomes _id, phone. The list must be modifiable, which GetColumns ensures.
            newColumns.retainAll(oldColumns);
            // Produces, for example, "_id,phone". Because _id is in both tables, row ids carry
            // over unchanged.
            String commaColumns = StringUtils.join(newColumns, ",");
            // The same list on both sides keeps source and target columns aligned by position.
            // Columns outside the list take their declared default or NULL. Every CREATE_TABLE
            // here declares _id, so for tables they made the list is never empty.
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from %s", tableName, commaColumns,
                    commaColumns, tempName));
            // Dropped only after the copy. Inside the transaction, a failure before this point
            // also undoes the rename.
            db.execSQL("DROP table '" + tempName + "'");
        }
    }

	/**
	 * Returns the column names of tableName in declared order, or null if the query fails, for
	 * example when the table does not exist. It works on an empty table too, since the column
	 * names come from the compiled query rather than from a row.
	 */
	public static List<String> GetColumns(SQLiteDatabase db, String tableName) {
	    List<String> ar = null;
	    Cursor c = null;
	    String select;
		try {
			// limit 1 keeps the query cheap, since only the cursor's column metadata is used.
			// tableName is concatenated into the SQL, so it must be a plain table name.
			select = "select * from " + tableName + " limit 1";
			c = db.rawQuery(select, null);
			if (c != null) {
				// Copied into an ArrayList because Arrays.asList is fixed-size, and upgradeTable's
				// retainAll would throw when removing from it.
				ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
			}
		} catch (Exception e) {
			// The failure is logged with the table name as the tag and becomes a null result
			// instead of an exception.
			Log.v(tableName, e.getMessage(), e);
			e.printStackTrace();
		} finally {
		    if (c != null) {
		        c.close();
		    }
		}

		return ar;
	}

	/**
	 * Joins the list items in order with delim between them; for example, ["a","b","c"] and ","
	 * give "a,b,c". An empty list gives "", and a single item comes back unchanged.
	 */
	public static String join(List<String> list, String delim) {

		StringBuilder buf = new StringBuilder();

		int num = list.size();

		for (int i = 0; i < num; i++) {

			// The delimiter goes before every item except the first, so none leads or trails the
			// result.
			if (i != 0)

				buf.append(delim);

			buf.append(list.get(i));

		}

		return buf.toString();

	}

	/**
	 * Lazily builds one helper for the process. The method is synchronized so that two threads
	 * calling it first cannot create two helpers. The application context is stored instead of the
	 * caller's, so an Activity passed in is not held for the app's lifetime.
	 */
	public static synchronized DbHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DbHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Closes the shared helper's open database if a helper exists. sInstance stays set, so a later
	 * getInstance returns the same helper, which reopens the file on its next database request.
	 * The context argument is not read.
	 */
	public static synchronized void closeInstance(Context context) {
		if (sInstance != null) {
			sInstance.close();
		}
	}

}
