package com.fenrebex.trackkit.options.units;

import com.fenrebex.trackkit.LSApplication;

/**
 * Object that used as measurement result by MeasurementUnitsConverter.
 */
@SuppressWarnings("UnusedDeclaration")
public class MeasurementUnitsConverterResult {

    /**
     * The input before conversion, kept beside the converted value.
     */
    private Number initialValue = null;
    /**
     * The value.
     */
    private Number value = null;
    /**
     * The measurement unit string id.
     */
    private int measurementUnitStringId = 0;
    /**
     * The type.
     */
    private MeasurementUnits type = null;
    /**
     * The string value.
     */
    private String stringValue = null;

    /**
     * The constructor of the MeasurementUnitsConverterResult Class.
     *
     * @param initial         Initial value.
     * @param value           converted value.
     * @param unitStringId    String Id of unit.
     * @param type            Type of given unit.
     * @param formattedString Formatted string value.
     */
    public MeasurementUnitsConverterResult(Number initial, Number value,
                                           int unitStringId, MeasurementUnits type,
                                           String formattedString) {
        super();
        this.value = value;
        measurementUnitStringId = unitStringId;
        this.type = type;
        stringValue = formattedString;
        initialValue = initial;
    }

    /**
     * Gets value.
     *
     * @return The value.
     */
    public Number getValue() {
        return value;
    }

    /**
     * Sets value.
     *
     * @param value Value.
     */
    public void setValue(final Number value) {
        // Only the number changes. stringValue, the unit id and type keep what the converter set,
        // so update them together.
        this.value = value;
    }

    /**
     * Gets measurementUnitStringId.
     *
     * @return The measurementUnitStringId.
     */
    public int getMeasurementUnitStringId() {
        return measurementUnitStringId;
    }

    /**
     * Sets measurementUnitStringId.
     *
     * @param measurementUnitStringId The measurementUnitStringId.
     */
    public void setMeasurementUnitStringId(final int measurementUnitStringId) {
        // Changes what getMeasurementUnitString returns, but not type.
        this.measurementUnitStringId = measurementUnitStringId;
    }

    /**
     * Gets measurement units string value.
     *
     * @return Measurement units string value.
     */
    public String getMeasurementUnitString() {
        // The label is looked up through the application context on every call rather than stored.
        // The id must name an existing string resource, which the default 0 does not.
        return LSApplication.getAppContext().getString(measurementUnitStringId);
    }

    /**
     * Gets type.
     *
     * @return The type.
     */
    public MeasurementUnits getType() {
        return type;
    }

    /**
     * Sets type.
     *
     * @param type The type.
     */
    public void setType(final MeasurementUnits type) {
        this.type = type;
    }

    /**
     * Gets stringValue.
     *
     * @return The stringValue.
     */
    public String getStringValue() {
        return stringValue;
    }

    /**
     * Sets stringValue.
     *
     * @param stringValue The stringValue.
     */
    public void setStringValue(final String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Gets initialValue.
     *
     * @return The initialValue.
     */
    public Number getInitialValue() {
        return initialValue;
    }

    /**
     * @param initialValue the initialValue to set
     */
    public void setInitialValue(final Number initialValue) {
        this.initialValue = initialValue;
    }

}
