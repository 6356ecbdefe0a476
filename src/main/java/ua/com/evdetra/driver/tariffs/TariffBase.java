/*
 * Holds a tariff's prices and the running totals of the trip it meters. loadTariff picks a
 * subclass by the stored type, and that subclass supplies the cost formula. standartReport grows
 * the distance counters from location fixes, while a shared one-second timer grows the minute
 * counters on its own thread; setEtap decides which stage counters grow. standartCost and
 * getMetersLength turn the counters into money and paid kilometres for the subclasses. saveToDb
 * and SaveToOrdersTable write the parameters and totals back through putTariffValues.
 */
package ua.com.evdetra.driver.tariffs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.Timer;
import java.util.TimerTask;

import ua.com.evdetra.driver.DbHelper;
import ua.com.evdetra.driver.Enums;
import ua.com.evdetra.driver.Order;
import ua.com.evdetra.driver.common.DiffKmCosts;

/**
 * Fare tariff: the parameters of one row of the tariffs table and the distance and time counters
 * of the trip it prices. Distances are in metres, times in minutes, money as float.
 */
public abstract class TariffBase {
    /**
     * One daemon timer ticks the time counters of every tariff whose timer was started.
     */
    private static final Timer tickTimer = new Timer(true);
    /**
     * Null until startTickTimer; takeTimeOf cancels the old tariff's task through it.
     */
    private TimerTask tickTask;

    /**
     * Kept only for saveToDb's database access.
     */
    private Context mContext;

    // tariff parameters (columns of the tariffs table)
    public long Id;
    public String IdTariff;
    public String Name;
    /**
     * Default for a tariff built without loadTariff; loadTariff overwrites it with the stored
     * type.
     */
    public Enums.TariffType TariffType = Enums.TariffType.KilometersPayment;
    /**
     * Null unless set. putTariffValues stores it whenever TariffType still equals the loaded type.
     */
    public Enums.TariffType TariffType_2;
    public float KilometerCost;
    public float MinuteCost;
    public float MaxLowSpeed;
    public float LowSpeedMinutes;
    public float Supply;
    public float MinCost;
    public float FreeKilometers;
    public float FreeMinutes;
    public float FreeDowntimeMinutes;
    public float DowntimeCost;
    public float IntermediateDowntimeCost;
    public boolean IsDiffKilometerCost;
    public boolean IsDefault;
    /**
     * Raw DIFF_KILOMETERS_COST text as read. Saving writes DiffKmCosts.toString() instead, so an
     * edited text is only stored after it has passed checkDiffKilometersCost.
     */
    public String DiffKmCostsStr = "";
    public DiffKmCosts DiffKmCosts = new DiffKmCosts();

    // the order's sums, set by the meter
    public float FromAcc;
    private float FDiscountDriver;
    private float FDiscountRegionDriver;
    private float FPercentRegionDriverCost;
    private int FPriceStaticEnabled;
    private float FRatio;
    private float FRatioCost;

    /**
     * TariffType as loaded. The editor sets TariffType, the server load sets TariffType_2; the
     * one that was changed is stored.
     */
    private Enums.TariffType mLoadedType = TariffType;

    // trip counters
    protected Enums.OrderEtap mOrderEtap = Enums.OrderEtap.Trip;
    /**
     * Null until the first fix, which only sets it and adds no distance.
     */
    protected Location prevLocation;
    /**
     * Metres of the whole trip, downtime stages included; getMetersLength subtracts those.
     */
    protected double fullMetersLength;
    protected double lastMetersLength;
    protected double downtimeMetersLength;
    protected double intermediateMetersLength;
    protected double lowSpeedKilometers;
    /**
     * Minutes as fractions, grown by 1/60 per timer tick, so 90 ticks give 1.5.
     */
    protected double fullMinutes;
    protected double downTimeMinutes;
    protected double intermediateDownTimeMinutes;
    protected float PredCost;
    protected int FStand;

    /**
     * The context is kept for saveToDb.
     */
    public TariffBase(Context context) {
        mContext = context;
    }

    public abstract void report(Location currLocation);

    /**
     * Used by SaveToOrdersTable for the COST column and by setFPercentRegionDriver.
     */
    public abstract Double calcCost();

    public abstract void setLocation(Location prevLocation);

    public abstract Double WeitMinutes();

    public abstract void setLowSpeedMinutes(Double minutes);

    /**
     * Boxes the int and forwards it to the Double overload, so 5 becomes 5.0.
     */
    public void setLowSpeedMinutes(int minutes) {
        setLowSpeedMinutes(Double.valueOf(minutes));
    }

    public abstract float getPredCost();

    public abstract void setPredCost(float predCost);

    public abstract int getFStand();

    public abstract void setFStand(int fStand);

    public abstract void setFullMetersLength(Double fullMetersLength);

    public abstract void setLowSpeedKilometers(Double lowSpeedKilometers);

    public abstract Double getLowSpeedKilometers();

    /**
     * Called last in SaveToOrdersTable. A subclass can therefore add columns or replace any value
     * put before it, since ContentValues keeps the last put for each key.
     */
    protected abstract void SaveToDbOther(ContentValues cv);

    /**
     * Reads the tariffs row with this _id into the class of its TariffType.
     */
    public static TariffBase loadTariff(Context context, long id) {
        // Expects a row with this _id. The cursor is closed in finally even when reading or the
        // band check throws.
        Cursor c = DbHelper.getInstance(context).getReadableDatabase().query(DbHelper.Tariffs.TABLE_NAME, null,
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            c.moveToFirst();
            Enums.TariffType type = Enums.getTariffTypeByName(c.getString(c.getColumnIndex(DbHelper.Tariffs.TARIFF_TYPE)));
            TariffBase t;
            // Any type not listed here, KilometersPayment included, gets TariffKilometers.
            switch (type) {
                case MinutesPayment:
                    t = new TariffMinutes(context);
                    break;
                case KmMnPayment:
                    t = new TariffCombinePayment(context);
                    break;
                case KmPlusMinuesPayment:
                    t = new TariffKmPlusMinunes(context);
                    break;
                default:
                    t = new TariffKilometers(context);
            }
            // Setting mLoadedType too marks the type as unchanged, so a later save stores
            // TariffType_2 unless the editor changes TariffType.
            t.TariffType = t.mLoadedType = type;
            t.Id = id;
            t.IdTariff = c.getString(c.getColumnIndex(DbHelper.Tariffs.ID_TARIFF));
            t.Name = c.getString(c.getColumnIndex(DbHelper.Tariffs.NAME));
            t.KilometerCost = getFloat(c, DbHelper.Tariffs.KILOMETER_COST);
            t.MinuteCost = getFloat(c, DbHelper.Tariffs.MINUTE_COST);
            t.MaxLowSpeed = getFloat(c, DbHelper.Tariffs.MAX_LOW_SPEED);
            t.LowSpeedMinutes = getFloat(c, DbHelper.Tariffs.LOW_SPEED_MINUTES);
            t.Supply = getFloat(c, DbHelper.Tariffs.SUPPLY);
            t.MinCost = getFloat(c, DbHelper.Tariffs.MIN_COST);
            t.FreeKilometers = getFloat(c, DbHelper.Tariffs.FREE_KILOMETERS);
            t.FreeMinutes = getFloat(c, DbHelper.Tariffs.FREE_MINUTES);
            t.FreeDowntimeMinutes = getFloat(c, DbHelper.Tariffs.FREE_DOWNTIME_MINUTES);
            t.DowntimeCost = getFloat(c, DbHelper.Tariffs.DOWNTIME_COST);
            t.IntermediateDowntimeCost = getFloat(c, DbHelper.Tariffs.INDERMEDIATE_DOWNTIME_COST);
            // Flags are stored as ints, and only 1 counts as true.
            t.IsDiffKilometerCost = c.getInt(c.getColumnIndex(DbHelper.Tariffs.IS_DIFF_KILOMETERS_COST)) == 1;
            t.IsDefault = c.getInt(c.getColumnIndex(DbHelper.Tariffs.DEFAULT)) == 1;
            String text = c.getString(c.getColumnIndex(DbHelper.Tariffs.DIFF_KILOMETERS_COST));
            // A null column becomes "" so the parse below sees an empty table rather than a null.
            t.DiffKmCostsStr = text == null ? "" : text;
            // Throws IllegalArgumentException on stored text that does not parse, and then no
            // tariff is returned.
            t.DiffKmCosts.checkDiffKilometersCost(t.DiffKmCostsStr);
            return t;
        } finally {
            c.close();
        }
    }

    private static float getFloat(Cursor c, String column) {
        return c.getFloat(c.getColumnIndex(column));
    }

    /**
     * Inserts the tariff when it has no Id yet, otherwise updates its row.
     */
    public void saveToDb() {
        ContentValues cv = new ContentValues();
        cv.put(DbHelper.Tariffs.NAME, Name);
        cv.put(DbHelper.Tariffs.DEFAULT, IsDefault ? 1 : 0);
        putTariffValues(cv);
        SQLiteDatabase db = DbHelper.getInstance(mContext).getWritableDatabase();
        // An Id of 0 or below means the tariff was never stored. insertOrThrow returns the new row
        // id, which is kept so the next save updates that row.
        if (Id <= 0)
            Id = db.insertOrThrow(DbHelper.Tariffs.TABLE_NAME, null, cv);
        else
            db.update(DbHelper.Tariffs.TABLE_NAME, cv, "_id = ?", new String[]{String.valueOf(Id)});
    }

    /**
     * Adds the tariff and its totals to an orders row.
     */
    public void SaveToOrdersTable(ContentValues values) {
        // Puts the DbHelper.Tariffs column keys into the orders row, plus the tariff name and the
        // trip totals below.
        putTariffValues(values);
        values.put(DbHelper.Orders.TARIFF_NAME, Name);
        values.put(DbHelper.Orders.DOWN_TIME, downTimeMinutes);
        values.put(DbHelper.Orders.INDERMEDIATE_DOWNTIME, intermediateDownTimeMinutes);
        // The cost is computed at the moment of saving, from the current counters.
        values.put(DbHelper.Orders.COST, calcCost());
        SaveToDbOther(values);
    }

    /**
     * The columns the tariffs and orders tables share.
     */
    private void putTariffValues(ContentValues cv) {
        cv.put(DbHelper.Tariffs.ID_TARIFF, IdTariff);
        // Example: loaded as MinutesPayment, if the editor sets KmMnPayment that value is stored;
        // otherwise TariffType_2 is.
        cv.put(DbHelper.Tariffs.TARIFF_TYPE, (TariffType != mLoadedType ? TariffType : TariffType_2).name());
        cv.put(DbHelper.Tariffs.KILOMETER_COST, KilometerCost);
        cv.put(DbHelper.Tariffs.MINUTE_COST, MinuteCost);
        cv.put(DbHelper.Tariffs.MAX_LOW_SPEED, MaxLowSpeed);
        cv.put(DbHelper.Tariffs.LOW_SPEED_MINUTES, LowSpeedMinutes);
        cv.put(DbHelper.Tariffs.SUPPLY, Supply);
        cv.put(DbHelper.Tariffs.MIN_COST, MinCost);
        cv.put(DbHelper.Tariffs.FREE_KILOMETERS, FreeKilometers);
        cv.put(DbHelper.Tariffs.FREE_MINUTES, FreeMinutes);
        cv.put(DbHelper.Tariffs.FREE_DOWNTIME_MINUTES, FreeDowntimeMinutes);
        cv.put(DbHelper.Tariffs.DOWNTIME_COST, DowntimeCost);
        cv.put(DbHelper.Tariffs.INDERMEDIATE_DOWNTIME_COST, IntermediateDowntimeCost);
        cv.put(DbHelper.Tariffs.IS_DIFF_KILOMETERS_COST, IsDiffKilometerCost ? 1 : 0);
        cv.put(DbHelper.Tariffs.DIFF_KILOMETERS_COST, DiffKmCosts.toString());
    }

    /**
     * Every second adds a second to the trip minutes and to the minutes of the current stage.
     * Nothing is counted during a pause.
     */
    public void startTickTimer() {
        tickTask = new TimerTask() {
            @Override
            public void run() {
                // A pause returns before the trip total too, so paused seconds are counted
                // nowhere.
                if (mOrderEtap == Enums.OrderEtap.Pause)
                    return;
                fullMinutes += 1 / 60.0;
                if (mOrderEtap == Enums.OrderEtap.Downtime)
                    downTimeMinutes += 1 / 60.0;
                else if (mOrderEtap == Enums.OrderEtap.IntermediateDownTime)
                    intermediateDownTimeMinutes += 1 / 60.0;
            }
        };
        // The first tick comes after one second, then one every second at a fixed rate. All
        // tariffs share the one daemon thread, which does not keep the process alive.
        tickTimer.scheduleAtFixedRate(tickTask, 1000, 1000);
    }

    /**
     * Takes over the trip time of the tariff this one replaces in the order, and its timer.
     */
    public void takeTimeOf(TariffBase old) {
        // The counters are copied before the old task is cancelled.
        fullMinutes = old.fullMinutes;
        downTimeMinutes = old.downTimeMinutes;
        intermediateDownTimeMinutes = old.intermediateDownTimeMinutes;
        // cancel returns true only when it stops further runs of a scheduled task, so this tariff
        // starts ticking only if the old one was ticking. An old tariff that never started its
        // timer leaves this one without a timer.
        if (old.tickTask != null && old.tickTask.cancel())
            startTickTimer();
    }

    /**
     * Adds the distance from the previous fix to the trip and to the current downtime stage; a
     * jump over 44 m is a GPS glitch. While Order.checkDowntime the order leaves the distance out
     * and is given it back when the downtime ends (Order.fullMetersLengthCorrect); the tariff
     * counts on.
     */
    protected void standartReport(Location currLocation) {
        if (prevLocation != null) {
            double meters = Order.calculateDistance(prevLocation.getLatitude(), prevLocation.getLongitude(),
                    currLocation.getLatitude(), currLocation.getLongitude());
            // Example: fixes 30 m apart during Downtime add 30 to both the trip and the downtime
            // metres, while a 60 m jump adds nothing.
            if (meters <= 44) {
                fullMetersLength += meters;
                if (mOrderEtap == Enums.OrderEtap.Downtime)
                    downtimeMetersLength += meters;
                else if (mOrderEtap == Enums.OrderEtap.IntermediateDownTime)
                    intermediateMetersLength += meters;
            }
        }
        // Updated even after a rejected jump, so the next fix is measured from the jumped-to
        // point.
        prevLocation = currLocation;
    }

    /**
     * Supply plus the paid minutes of both downtime stages.
     */
    protected double standartCost() {
        // Example: Supply 30 and 7 downtime minutes with 5 free at 2 per minute give 30 + 2×2 =
        // 34. Intermediate downtime has no free minutes and is paid from the first minute.
        return Supply + Math.max(downTimeMinutes - FreeDowntimeMinutes, 0) * DowntimeCost
                + intermediateDownTimeMinutes * IntermediateDowntimeCost;
    }

    public Enums.OrderEtap getOrderEtap() {
        return mOrderEtap;
    }

    /**
     * Decides which counters the timer and standartReport grow from now on; Pause stops the timer
     * counting.
     */
    public void setEtap(Enums.OrderEtap etap) {
        mOrderEtap = etap;
    }

    public double getfullMetersLength() {
        return fullMetersLength;
    }

    /**
     * Paid kilometres: the trip beyond the free kilometres and the downtime stages.
     */
    public double getMetersLength() {
        // Returns kilometres despite the name. A 12000 m trip with 2 free km and 500 m in each
        // downtime stage gives 12 − 2 − 0.5 − 0.5 = 9 km, and the result is never below 0.
        return Math.max(fullMetersLength / 1000 - (double) FreeKilometers - downtimeMetersLength / 1000.0 - intermediateMetersLength / 1000.0, 0);
    }

    public double getDownTimeMinutes() {
        return downTimeMinutes;
    }

    public float getFromAcc() {
        return FromAcc;
    }

    public void setFromAcc(float fromAcc) {
        FromAcc = fromAcc;
    }

    public float getFDiscountDriver() {
        return FDiscountDriver;
    }

    public void setFDiscountDriver(float fDiscountDriver) {
        FDiscountDriver = fDiscountDriver;
    }

    public float getFDiscountRegionDriver() {
        return FDiscountRegionDriver;
    }

    public void setFDiscountRegionDriver(float fDiscountRegionDriver) {
        FDiscountRegionDriver = fDiscountRegionDriver;
    }

    public float getFPercentRegionDriverCost() {
        return FPercentRegionDriverCost;
    }

    public void setFPercentRegionDriverCost(float fPercentRegionDriverCost) {
        FPercentRegionDriverCost = fPercentRegionDriverCost;
    }

    /**
     * The region's percent of the current cost, kept as money like FRatioCost.
     */
    public void setFPercentRegionDriver(int percent) {
        // The value is fixed at the time of the call: a current cost of 200 and percent 10 give
        // 20, which does not follow later cost changes.
        FPercentRegionDriverCost = (float) (calcCost() / 100.0 * percent);
    }

    public int getFPriceStaticEnabled() {
        return FPriceStaticEnabled;
    }

    public void setFPriceStaticEnabled(int fPriceStaticEnabled) {
        FPriceStaticEnabled = fPriceStaticEnabled;
    }

    public float getFRatio() {
        return FRatio;
    }

    public void setFRatio(float fRatio) {
        FRatio = fRatio;
    }

    public float getFRatioCost() {
        return FRatioCost;
    }

    public void setFRatioCost(float fRatioCost) {
        FRatioCost = fRatioCost;
    }
}
