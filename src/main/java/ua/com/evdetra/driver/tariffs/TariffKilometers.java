/*
 * Prices a trip only by distance: report hands each fix to standartReport for the base tracking,
 * and calcCost charges the kilometres left after the free allowance, downtime and intermediate
 * distances are taken off. The setters for low-speed minutes and FStand do nothing, and
 * WeitMinutes gives intermediate downtime minutes.
 */
package ua.com.evdetra.driver.tariffs;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import ua.com.evdetra.driver.Enums;

public class TariffKilometers extends TariffBase {
    public TariffKilometers(Context context) {
        super(context);
        TariffType_2 = Enums.TariffType.KilometersPayment;
    }

    @Override
    public void report(Location currLocation) {
        standartReport(currLocation);
    }

    @Override
    public Double calcCost() {
        double standardCost = standartCost();
        // Example: 8 km total, 2 free and 1 km intermediate gives 5 paid km; the value is floored
        // at zero.
        double paidKm = Math.max(fullMetersLength / 1000 - (double) FreeKilometers - downtimeMetersLength / 1000.0 - intermediateMetersLength / 1000.0, 0);
        // When IsDiffKilometerCost is set, DiffKmCosts prices the whole paid distance instead of a
        // flat rate.
        double kmCost = IsDiffKilometerCost ? DiffKmCosts.getCost(paidKm) : paidKm * KilometerCost;
        // MinCost sets the lowest fare, even for an empty trip.
        return Math.max(standardCost + kmCost, MinCost);
    }

    @Override
    public void setLocation(Location prevLocation) {
        this.prevLocation = prevLocation;
    }

    @Override
    public Double WeitMinutes() {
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
