package nxd.util;

/** The top-N report charts' name for JsonBuilder. */
public class ChartBuilder extends JsonBuilder {
}
