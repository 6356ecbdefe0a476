/*
 * Prices a trip only by elapsed minutes: report hands each fix to standartReport, and calcCost
 * charges the minutes left after free, downtime and intermediate downtime minutes are taken off.
 * The setters for low-speed minutes and FStand do nothing, so FStand keeps whatever the base class
 * holds.
 */
package ua.com.evdetra.driver.tariffs;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import ua.com.evdetra.driver.Enums;

public class TariffMinutes extends TariffBase {

    public TariffMinutes(Context context) {
        super(context);
        TariffType_2 = Enums.TariffType.MinutesPayment;
    }


    @Override
    public void report(Location currLocation) {
        standartReport(currLocation);
    }

    @Override
    public Double calcCost() {
        double standardCost = standartCost();
        // Example: 30 minutes total, 5 free, 4 downtime and 1 intermediate gives 20 billed
        // minutes; a negative result becomes zero.
        double timeCost = Math.max((fullMinutes - (double) FreeMinutes - downTimeMinutes - intermediateDownTimeMinutes) * MinuteCost, 0);
        // The sum is raised to MinCost when it is lower.
        return Math.max(standardCost + timeCost, MinCost);
    }

    @Override
    public void setLocation(Location prevLocation) {
        this.prevLocation = prevLocation;
    }

    @Override
    public Double WeitMinutes() {
        // Gives the overall downtime minutes here, while the kilometre tariffs give intermediate
        // downtime.
        return downTimeMinutes;
    }

    @Override
    public void setLowSpeedMinutes(Double percent) {
    }

    @Override
    public float getPredCost() {
        return PredCost;
    }

    @Override
    public void setPredCost(float predCost) {
        PredCost = predCost;
    }

    @Override
    public int getFStand() {
        return FStand;
    }

    @Override
    public void setFStand(int fStand) {
    }

    @Override
    public void setFullMetersLength(Double fullMetersLength) {
        this.fullMetersLength = fullMetersLength;
    }

    @Override
    public void setLowSpeedKilometers(Double lowSpeedKilometers) {
        this.lowSpeedKilometers = lowSpeedKilometers;
    }

    @Override
    public Double getLowSpeedKilometers() {
        return lowSpeedKilometers;
    }

    @Override
    protected void SaveToDbOther(ContentValues ContentValues) {
    }
}
