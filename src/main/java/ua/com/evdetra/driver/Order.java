/*
 * Tracks one taxi trip: report() turns each GPS fix into a distance increment and a speed, then
 * hands the fix to the current tariff. getItog() combines the tariff's cost with extra charges,
 * discounts and a predicted price to give the fare. stop() freezes the trip, after which report()
 * ignores fixes. The tariff can be swapped mid-trip and keeps the elapsed time and last fix. Two
 * static flags and a static correction are shared by every Order and change how distance and fare
 * are counted.
 */
package ua.com.evdetra.driver;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ua.com.evdetra.driver.common.AdvLocation;
import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.Functions;
import ua.com.evdetra.driver.common.Log;
import ua.com.evdetra.driver.tariffs.Charge;
import ua.com.evdetra.driver.tariffs.Charges;
import ua.com.evdetra.driver.tariffs.TariffBase;

public class Order {
	/**
	 * While true, report() still moves the fixes and speed but adds no distance.
	 */
	public static Boolean checkDowntime = false;
	/**
	 * When true, getItog() returns the larger of the running fare and the predicted fare; when
	 * false, only the running fare.
	 */
	public static Boolean price_pred_current = true;

	private double itog;
	private Client mClient;
	private Context mContext;
	private Calendar startTime, stopTime;
	private SimpleDateFormat dateTimeFormat;
	private Charges charges;
	private double shownSpeed;

	/**
	 * One-shot extra metres, added together with the next counted segment and then reset to 0; it
	 * waits while checkDowntime is true or no previous fix exists.
	 */
	public static double fullMetersLengthCorrect = 0;
	
	public long Id;
	
	private TariffBase mTariff;

	private Location lastLocation, prevLocation;
	private double fullMetersLength;

	private long lastLocationTime;

	private ArrayList<AdvLocation> locations;
	
	/**
	 * Starts the tariff's tick timer at once, so billing time counts from construction, matching
	 * startTime.
	 */
	public Order(Context context, TariffBase tariff, Client client) {
		super();
		
		locations = new ArrayList<AdvLocation>();
		charges = new Charges();
		
		lastLocationTime = System.currentTimeMillis(); 
			
		dateTimeFormat =  new SimpleDateFormat("yyyy.MM.dd HH:mm");
		
		mContext = context;
		mClient = client;
		
		startTime = new GregorianCalendar();
		mTariff = tariff;
		
		mTariff.startTickTimer();
	}
	
	public TariffBase getTariff(){
		return mTariff;
	}
	
	public void report(Location location) {
		getTariff().setFDiscountRegionDriver(AppPrefs.getPriceTrackRegions(AppPrefs.TRACK_REGIONS));
		
		double lastMetersLength;
		// Once stop() has set stopTime, fixes are ignored and distance is frozen.
		if(stopTime != null)
			return;
		if(mTariff.getOrderEtap() == Enums.OrderEtap.Pause){
			// Both fixes move to the paused position, so distance covered during a pause is not
			// counted after resuming.
			lastLocation = prevLocation = location;
			return;
		}

		lastLocation = location;
		
		lastMetersLength = 0;
		
		if(prevLocation != null){
			// Compares object identity: the same Location reported twice adds nothing and gives
			// speed 0.
			if(lastLocation != prevLocation) {
				lastMetersLength = calculateDistance(prevLocation.getLatitude(), prevLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude());
				// A step over 44 m between consecutive fixes counts as a GPS jump: e.g. fixes 50 m
				// apart add 0 m, and the tariff is re-anchored at the new fix.
				if (lastMetersLength > 44) {
					LogCat.v("[J] Это скачек! НЕ будем его считать в дистанции...!");
					prevLocation = lastLocation;
					mTariff.setLocation(prevLocation);
					lastMetersLength = 0;
				}
			}

			LogCat.v("[J] getLastMetersLength: "+lastMetersLength);
			if (!checkDowntime) {
				if (fullMetersLengthCorrect > 0) {
					// Example: segment 20 m with a correction of 10 m adds 30 m, and the
					// correction is cleared.
					fullMetersLength += lastMetersLength + fullMetersLengthCorrect;
					fullMetersLengthCorrect = 0;
				} else {
					fullMetersLength += lastMetersLength;
				}
			}
			
			// After a jump prevLocation was set to lastLocation, so the shown speed is 0 for that
			// fix.
			shownSpeed = lastLocation != prevLocation ? lastLocation.getSpeed() : 0;
			// Converts m/s to km/h: 10 m/s gives 10 / 1000 * 3600 = 36 km/h.
			shownSpeed = shownSpeed / 1000 * 60 * 60;
		}
		
		prevLocation = lastLocation;

		// The tariff gets every non-paused fix, including those dropped from the distance as
		// jumps.
		mTariff.report(location);
	}

	/**
	 * Builds a two-line summary: distance / elapsed time, then the current fare, each formatted
	 * through AppPrefs.
	 */
	private String getInfoForLocation() {
		StringBuilder text = new StringBuilder();
		text
		.append(
				String.format(
						mContext.getString(R.string.Way)+"/"+mContext.getString(R.string.Time)+": %s / %s\r\n"+
						mContext.getString(R.string.Value)+": %s",
						AppPrefs.getMilesWithUnitString((float)fullMetersLength),
						getDelayTime(),
						AppPrefs.getMoneyWithUnitString((float)getItog())
				));
	
		return text.toString();
	}
	
	public String getDelayTime() {
		return Functions.getDelayTimeText(getStartTime(), new GregorianCalendar());
	}
	
	/**
	 * Persists the current distance, tariff and given sum through AppPrefs without stopping the
	 * trip.
	 */
	public void save(double sumScore) {
		LogCat.v("[SAVE TAXOMETER] "+fullMetersLength);
		AppPrefs.saveOrder(mContext, fullMetersLength, getTariff(), sumScore);
	}

	public void stop() {
		stop(getItog(), 0);
	}
	
	/**
	 * Stores the final sum and sets stopTime, which makes report() ignore later fixes, then marks
	 * the order complete in AppPrefs.
	 */
	public void stop(double sumScore, float actualMiles) {
		itog = sumScore;

		stopTime = new GregorianCalendar();

		LogCat.v("DISCONT: "+getTariff().FromAcc);
		LogCat.v("ITOG: "+sumScore);

		AppPrefs.setOrderComplete(mContext, fullMetersLength, getTariff(), sumScore, "0");

	}

	/**
	 * Needs stopTime set by stop(); any exception, including a null stopTime, is caught and
	 * logged. Every row whose Status is 'running' is closed with these values.
	 */
	private void saveToDb(float sumScore) {
		try {
			SQLiteDatabase db = DbHelper.getInstance(mContext)
					.getWritableDatabase();
			
			if(mClient != null){
				mClient.saveToDb(db, sumScore);
			}

			ContentValues values = new ContentValues();

			values.put("stopTime", dateTimeFormat.format(stopTime.getTime()));
			values.put("length", Double.toString(fullMetersLength));
			values.put("RealCost", Double.toString(getItog()));
			
			values.put("Status", "closed");
			
			mTariff.SaveToOrdersTable(values);
			
			db.update("orders", values, "Status='running'", null);
		} catch (Exception e) {
			Log.e(mContext, e);
		}
	}

	public Calendar getStartTime() {
		return startTime;
	}
	
	public double getDownTimeMinutes(){
		return mTariff.getDownTimeMinutes();
	}

	/**
	 * Running fare = tariff cost + ratio surcharge + sum of charges + driver and region
	 * adjustments - account credit. Predicted fare = predicted cost + standing minutes × minute
	 * cost - the same credit.
	 */
	public double getItog() {
		
		float add = 0;
		
		for (Charge charge : charges) {
			add += charge.getPrice();
		}

		float FFromAcc = 0;
		if(mTariff.getFromAcc() != 0)
			FFromAcc = mTariff.getFromAcc();

		float FDiscountDriver = 0;
		if(mTariff.getFDiscountDriver() != 0)
			FDiscountDriver = mTariff.getFDiscountDriver();

		float FDiscountRegionDriver = 0;
		if(mTariff.getFDiscountRegionDriver() != 0)
			FDiscountRegionDriver = mTariff.getFDiscountRegionDriver();

		float FPercentRegionDriverCost = 0;
		if(mTariff.getFPercentRegionDriverCost() != 0)
			FPercentRegionDriverCost = mTariff.getFPercentRegionDriverCost();

		// Recomputes and stores the ratio surcharge on the tariff on each call: cost 200 with
		// ratio 10 gives 200 / 100 × 10 = 20.
		mTariff.setFRatioCost((float)(mTariff.calcCost() / 100.0 * mTariff.getFRatio()));

		double itog_run = mTariff.calcCost() +mTariff.getFRatioCost()+add+FDiscountDriver+FDiscountRegionDriver+FPercentRegionDriverCost-FFromAcc;
		double itog_pred = mTariff.getPredCost()+mTariff.getFStand()*mTariff.MinuteCost-FFromAcc;

		try {
			String cities_regions_enabled = AppPrefs.CITIES_REGIONS.getTaxoPriceByID(AppPrefs.getCityID());
			// A city setting of "0" makes the prediction equal the running fare; if the lookup
			// throws, the prediction stays as computed.
			if (cities_regions_enabled.equals("0")) itog_pred = itog_run;
		} catch (Exception e) {
			LogCat.v(e.toString());
		}
		
		// Example: running 120 and predicted 150 returns 150; with the flag off it returns 120.
		if(price_pred_current) {
			if (itog_run >= itog_pred)
				return itog_run;
			else
				return itog_pred;
		}else{
			return itog_run;
		}
	}
	
	public double WeitMinutes(){
		return mTariff.WeitMinutes();
	}
	
	public double FStand(){
		return mTariff.getFStand();
	}
	
	public double getLowSpeedKilometers(){
		return mTariff.getLowSpeedKilometers();
	}

	public double getShownSpeed() {
		return shownSpeed;
	}
	
	public double getMetersLength() {
		return fullMetersLength;
	}
	
	public void setMetersLength(double length) {
		this.fullMetersLength = length; 
	}
	
	public double getDiscounter() {
		if(this.mClient == null)
			return 0;
		
		return mClient.getDiscounter();
	}

	public String getClient() {
		return mClient.getDisplayName();
	}

	public void setCharges(Charges charges) {
		this.charges = charges;
	}

	public Charges getCharges() {
		return charges;
	}

	/**
	 * Haversine distance on a sphere of radius 6371 km, in metres; 0.001° of latitude gives about
	 * 111 m. Taking absolute differences does not change the result, since only squared sines use
	 * them.
	 */
	public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(Math.abs(lat1-lat2));
		double dLon = Math.toRadians(Math.abs(lon1-lon2));
		
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		
		double a = Math.pow(Math.sin(dLat/2),2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon/2), 2); 
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = (6371 * c) * 1000;
		
		return d;
	}

	/**
	 * The new tariff takes over the trip time and the tick timer of the old one, and measures on
	 * from the last fix.
	 */
	public void changeTariff(TariffBase newTariff) {
		newTariff.takeTimeOf(mTariff);
		// prevLocation is null if no fix has been reported yet.
		newTariff.setLocation(prevLocation);
		// From here on, report() and getItog() use only the new tariff.
		mTariff = newTariff;
		
	}	
	
}
