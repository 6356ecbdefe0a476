/*
 * Prices a trip from distance plus time spent at low speed, deciding on each location report
 * whether the car is crawling or has really moved again. report measures the step from
 * prevLocation, lets standartReport do the base tracking, and keeps low-speed minutes in instance
 * fields and Order.checkDowntime. When downtime has built up and the car moves, a ten-report check
 * against a fixed point decides whether the downtime ends. calcCost then joins kilometres past the
 * free allowance, low-speed minutes plus FStand and half-priced low-speed kilometres, floored at
 * MinCost.
 */
package ua.com.evdetra.driver.tariffs;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import ua.com.evdetra.driver.Enums;
import ua.com.evdetra.driver.LogCat;
import ua.com.evdetra.driver.MyOrder;
import ua.com.evdetra.driver.Order;
import ua.com.evdetra.driver.common.AppPrefs;

public class TariffCombinePayment extends TariffBase {
    private static final String TAG = "DebugLog";
    /**
     * Low-speed minutes actually billed; calcCost and SaveToDbOther read this.
     */
    private double lowSpeedMinutes = 0;
    /**
     * Value of lowSpeedMinutes taken when manual downtime is switched on, so it can be put back if
     * the car speeds up within a minute.
     */
    private double lowSpeedMinutesCheck = 0;
    /**
     * Running low-speed time that is not yet billed; it only counts once it passes
     * LowSpeedMinutes.
     */
    private double tempLowSpeedMinutes;
    /**
     * Step of the movement check: 0 means idle, 1 to 10 count reports since the check began.
     */
    private int counter = 0;
    /**
     * Set once the built-up low-speed time has been added in one go, so each later slow second
     * adds only 1/60 minute.
     */
    private Boolean tempLowSpeedMinuesAdded = false;
    /**
     * Fixed point where the movement check began; its straight-line distance to the current fix is
     * measured after ten reports.
     */
    private Location contrLocation;
    private long lastLocationTime = System.currentTimeMillis();
    private static double fullMetersLengthCorrect;

    public TariffCombinePayment(Context context)
    {
        super(context);
        TariffType_2 = Enums.TariffType.KmMnPayment;
    }

    @Override
    public void report(Location currLocation)
    {
        MyOrder.waitTimeOnStart = 0L;
        double currMetersLength = 0;
        if (prevLocation == null)
        {
            currMetersLength = 0;
        } else
        {
            currMetersLength = calculateDistance(prevLocation.getLatitude(), prevLocation.getLongitude(),
                    currLocation.getLatitude(), currLocation.getLongitude());
        }


        if (currMetersLength <= 0.1d) {
            currMetersLength = 0;
        } else {
            lastMetersLength = currMetersLength;
        }
        LogCat.v("[DIST] meters:" + currMetersLength);

        // Low-speed kilometres are counted on every report, whatever the order stage.
        if (currMetersLength < 2.8) //speed < 10 km/h
            lowSpeedKilometers += (currMetersLength / 1000.0);

        // Manual downtime takes a snapshot and sets the running time to 100 with the added flag
        // on, so billing goes on per second without adding the 100 itself.
        if (AppPrefs.enableManualDowntime > 0 && Order.checkDowntime) {
            if (lowSpeedMinutesCheck == 0)
                lowSpeedMinutesCheck = lowSpeedMinutes;
            tempLowSpeedMinuesAdded = true;
            tempLowSpeedMinutes = 100;

        }
        // after a long downtime, movement is verified over 10 reports before the downtime is reset
        if (counter > 0) counter++;
        if (counter > 10) counter = 0;
        // A check starts only after the threshold is passed and a step of more than 1 m is seen;
        // the anchor is the previous fix.
        if ((tempLowSpeedMinutes > LowSpeedMinutes) && (currMetersLength > 1.0) && counter == 0)
        {
            contrLocation = prevLocation;
            counter = 1;
        }
        if (counter > 0) {
            // Example: the check starts at counter 1, grows to 10 over nine more reports, and then
            // compares displacement; on that tenth report standartReport is not called.
            if (counter == 10) {

                double currMetersLengthCorrect = calculateDistance(contrLocation.getLatitude(), contrLocation.getLongitude(),
                        currLocation.getLatitude(), currLocation.getLongitude());
                // More than 30 m from the anchor ends the downtime and stores that distance in
                // Order.fullMetersLengthCorrect; otherwise the ten seconds are billed as 10/60
                // minute.
                if (currMetersLengthCorrect > 30.0) {
                    tempLowSpeedMinutes = 0; // обнуление времени
                    tempLowSpeedMinuesAdded = false;
                    Order.checkDowntime = false;
                    Order.fullMetersLengthCorrect = calculateDistance(contrLocation.getLatitude(), contrLocation.getLongitude(),
                            currLocation.getLatitude(), currLocation.getLongitude());
                    counter = 0;
                } else {
                    lowSpeedMinutes += (10.0 / 60.0);
                    counter = 0;
                }
                return;
            } else {
                standartReport(currLocation);
                return;
            }
        }

        standartReport(currLocation);

        if ((mOrderEtap != Enums.OrderEtap.Downtime && mOrderEtap != Enums.OrderEtap.IntermediateDownTime)) {
            // Each report is taken as one second, so km/h is metres times 3.6; for example a 2 m
            // step gives 7.2 km/h.
            double seconds = 1;
            double meters = (currMetersLength / seconds);
            double kmInHour = (meters / 1000.0d) * 60.0d * 60.0d;

            // Low-speed time only builds up after 150 m in total and once the free kilometres have
            // been used.
            if ((fullMetersLength > 150.0d) && (fullMetersLength / 1000.0d) > (FreeKilometers-0.001d)) {
                    if (MaxLowSpeed > kmInHour) {
                        tempLowSpeedMinutes += (seconds / 60.0d);
                        if (tempLowSpeedMinutes > LowSpeedMinutes) {
                            if (!tempLowSpeedMinuesAdded) {
                                lowSpeedMinutes += tempLowSpeedMinutes; //прибавка накопленных секунд
                                Order.checkDowntime = true;
                            }
                            tempLowSpeedMinuesAdded = true;
                            lowSpeedMinutes += (seconds / 60.0d);
                        }
                    } else {
                        // Speeding up within 60 s of enabling manual downtime puts back the
                        // snapshot; in every case the manual and low-speed state is cleared.
                        if( (System.currentTimeMillis() - AppPrefs.enableManualDowntime ) < 1000*60)
                            lowSpeedMinutes = lowSpeedMinutesCheck;
                        lowSpeedMinutesCheck = 0;
                        AppPrefs.enableManualDowntime = 0;
                        Order.checkDowntime = false;
                        tempLowSpeedMinutes = 0; // обнуление времени
                        tempLowSpeedMinuesAdded = false;
                    }
            }

        }
    }

    @Override
    public Double calcCost()
    {
        double standardCost = standartCost();
        // Example: 5 km total, 1 free, 0.5 km in downtime and none intermediate gives 3.5 km times
        // KilometerCost; the result never goes below zero.
        double kmCost = Math.max(this.fullMetersLength / 1000 - (double)FreeKilometers - downtimeMetersLength / 1000.0 - intermediateMetersLength / 1000.0, 0) * KilometerCost;
        // Low-speed kilometres are charged at half the kilometre rate on top of the minute charge.
        double timeCost = (lowSpeedMinutes + FStand) * MinuteCost + lowSpeedKilometers * (KilometerCost / 2.0f);
        return Math.max(standardCost + kmCost + timeCost, MinCost);
    }
    @Override
    public Double WeitMinutes()
    {
        return lowSpeedMinutes;
    }
    @Override
    public void setLowSpeedMinutes(Double percent)
    {
        // Overwrites the billed low-speed minutes directly with the given value.
        lowSpeedMinutes = percent;
    }

    @Override
    public int getFStand()
    {
        return FStand;
    }
    @Override
    public void setFStand(int fStand)
    {
        FStand = fStand;
    }
    @Override
    public float getPredCost()
    {
        return PredCost;
    }
    @Override
    public void setPredCost(float predCost)
    {
        PredCost = predCost;
    }

    @Override
    public void setLocation(Location prevLocation)
    {
        this.prevLocation = prevLocation;
    }
    @Override
    public void setFullMetersLength(Double fullMetersLength)
    {
        this.fullMetersLength = fullMetersLength;
    }
    @Override
    public void setLowSpeedKilometers(Double lowSpeedKilometers)
    {
        this.lowSpeedKilometers = lowSpeedKilometers;
    }
    @Override
    public Double getLowSpeedKilometers()
    {
        return lowSpeedKilometers;
    }
    @Override
    protected void SaveToDbOther(ContentValues ContentValues)
    {
        // Both values are stored as strings under the keys lowSpeedLength and lowSpeedTime.
        ContentValues.put("lowSpeedLength", Double.toString(lowSpeedKilometers));
        ContentValues.put("lowSpeedTime", Double.toString(lowSpeedMinutes));
    }

    /**
     * Haversine distance on a sphere with a 6371 km radius, returned in metres; the differences
     * are taken as absolute values before the radian conversion.
     */
    public static double calculateDistance(double startlat, double startlong, double endlat, double endlong) {
        double dlat = Math.abs(startlat - endlat);
        double dlong = Math.abs(startlong - endlong);
        dlat = Math.toRadians(dlat);
        dlong = Math.toRadians(dlong);
        startlat = Math.toRadians(startlat);
        endlat = Math.toRadians(endlat);
        double a = (Math.pow(Math.sin(dlat / 2), 2) + Math.cos(startlat) * Math.cos(endlat) * Math.pow(Math.sin(dlong / 2), 2));
        double c = 2.0*Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return 6371*c*1000; //meters
    }
}
