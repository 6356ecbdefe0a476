/*
 * Prices a trip by both time and distance, using the base class's tracking through standartReport.
 * calcCost adds the base cost, the minutes past FreeMinutes less downtime and intermediate
 * downtime, and the kilometres past FreeKilometers less downtime and intermediate distances, then
 * floors the total at MinCost. The setters for low-speed minutes and FStand do nothing.
 */
package ua.com.evdetra.driver.tariffs;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import ua.com.evdetra.driver.Enums;

public class TariffKmPlusMinunes extends TariffBase {

    public TariffKmPlusMinunes(Context context) {
        super(context);
        TariffType_2 = Enums.TariffType.KmPlusMinuesPayment;
    }

    @Override
    public void report(Location currLocation) {
        standartReport(currLocation);
    }

    @Override
    public Double calcCost() {
        double standardCost = standartCost();
        // The time part is floored at zero by itself; for example 20 minutes total, 5 free and 3
        // of downtime bills 12 minutes at MinuteCost.
        double timeCost = Math.max((fullMinutes - (double) FreeMinutes - downTimeMinutes - intermediateDownTimeMinutes) * MinuteCost, 0);
        double paidKm = Math.max(fullMetersLength / 1000 - (double) FreeKilometers - downtimeMetersLength / 1000.0 - intermediateMetersLength / 1000.0, 0);
        // Paid kilometres use the tiered DiffKmCosts table when IsDiffKilometerCost is set, and
        // the flat KilometerCost otherwise.
        double kmCost = IsDiffKilometerCost ? DiffKmCosts.getCost(paidKm) : paidKm * KilometerCost;
        return Math.max(standardCost + timeCost + kmCost, MinCost);
    }

    @Override
    public void setLocation(Location prevLocation) {
        this.prevLocation = prevLocation;
    }

    @Override
    public Double WeitMinutes() {
        // Gives intermediate downtime minutes, not overall downtime.
        return intermediateDownTimeMinutes;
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
