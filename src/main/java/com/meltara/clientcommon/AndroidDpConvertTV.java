/*
 * Generates dimension resource folders for three TV resolutions by scaling the dp values of an
 * Android project's default resources. fetchConverters supplies one converter per resolution, and
 * each converter names its target values folder and its scale factor. TvDpiBaseConverter wraps
 * that factor in an IConverter and hands it, with the default values path and the converter's own
 * path, to performDimenConvert for both dimens.xml and txsizes.xml. The overrides here turn off
 * the text-size and debug-string conversions of the mobile base class.
 */
package com.meltara.clientcommon;

import java.io.IOException;
import java.util.List;

public class AndroidDpConvertTV extends AndroidDpConvertMobile {

    public AndroidDpConvertTV() {
        this(false);
    }

    public AndroidDpConvertTV(boolean debug) {
        super(debug, "app");
    }

    /**
     * Run from an Android project's root; the optional argument "debug" prints each file written.
     */
    public static void main(String[] args) throws IOException {
        // The length check comes first so that running with no arguments does not index past the
        // array, and then debug is false.
        new AndroidDpConvertTV(args.length > 0 && "debug".equals(args[0])).convert();
    }

    @Override
    protected String getClassTag() {
        // Uses the runtime class name, so a subclass reports its own name rather than this one.
        return getClass().getSimpleName();
    }

    @Override
    protected boolean isConvertTextSize() {
        return false;
    }

    @Override
    protected boolean isConvertDebugString() {
        return false;
    }

    @Override
    public void fetchConverters(List<DimenConverter> out) {
        // Each converter added here produces one output folder, so adding or removing a resolution
        // is done in this list.
        out.add(new D1920x1080Converter());
        out.add(new D1920x1008Converter());
        out.add(new D1366x720Converter());
    }

    //1920x1080  0.5倍
    protected class D1920x1080Converter extends TvDpiBaseConverter{
        @Override
        public String noteText() {
            return getClass().getSimpleName();
        }

        @Override
        public String getConvertValuesName() {
            return "values-1920x1080";
        }

        @Override
        public double convertDimen(double dp) {
            // Halves every value, for example 30dp becomes 15.0.
            return dp / 2;
        }

        @Override
        public double convertTxSizeDimen(double dp) {
            // Text sizes scale by the same factor as other dimensions.
            return convertDimen(dp);
        }
    }

    //1920x1008  2/3倍
    protected class D1920x1008Converter extends TvDpiBaseConverter{

        @Override
        public String noteText() {
            return getClass().getSimpleName();
        }

        @Override
        public String getConvertValuesName() {
            return "values-1920x1008";
        }

        @Override
        public double convertDimen(double dp) {
            // dp is a double, so dp * 2 is evaluated first in floating point and nothing is
            // truncated: 30 gives 20.0 and 10 gives about 6.667.
            return dp * 2/3;
        }

        @Override
        public double convertTxSizeDimen(double dp) {
            return convertDimen(dp );
        }
    }

    //1366x720   2/3倍
    protected class D1366x720Converter extends TvDpiBaseConverter{
        @Override
        public String noteText() {
            return getClass().getSimpleName();
        }

        @Override
        public String getConvertValuesName() {
            return "values-1366x720";
        }
        @Override
        public double convertDimen(double dp) {
            // Same two-thirds factor as the 1920x1008 folder, so both folders get identical
            // values.
            return dp * 2/3;
        }

        @Override
        public double convertTxSizeDimen(double dp) {
            return convertDimen(dp);
        }
    }

    protected abstract class TvDpiBaseConverter extends DpiBaseConverter{
        @Override
        public boolean performDimenConvert() {
            // The tag argument is ignored, so every entry in the file is scaled by the same factor
            // whatever its name.
            IConverter c = new IConverter() {
                @Override
                public double conversion(String tag, double dp) {
                    return TvDpiBaseConverter.this.convertDimen(dp);
                }
                @Override
                public String getUnits() {
                    return "sp|dip|dp|px";
                }
            };
            // Only the file name and the converter differ from the text-size pass below.
            return performDimenConvert(getDefaultValuesPath(),getConvertValuesPath(),"dimens.xml",c);
        }

        @Override
        public boolean performTxSizeDimenConvert()
        {
            IConverter c = new IConverter() {
                @Override
                public double conversion(String tag, double dp) {
                    return TvDpiBaseConverter.this.convertTxSizeDimen(dp);
                }
                @Override
                public String getUnits() {
                    return "sp|dip|dp|px";
                }
            };
            return performDimenConvert(getDefaultValuesPath(),getConvertValuesPath(),"txsizes.xml",c);
        }

    }
}
