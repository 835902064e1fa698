/*
 * Produces scaled copies of an Android module's dimension resources for developers. A subclass
 * fills the converter list in fetchConverters. convert() then runs each converter's dimension
 * pass, and optionally its text-size pass and its debug note. DpiBaseConverter is an inner,
 * non-static class. It reads the enclosing instance's module and debug flag to build res paths
 * under user.dir and to log. Its performDimenConvert helper rewrites one values file line by line,
 * using a regex built from an IConverter's units and then rounding each result.
 */
package com.meltara.clientcommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Developer's tool: reads a module's res/values files and writes a copy per converter into its
 * own values folder, with every dimension scaled. Paths are resolved against user.dir.
 */
public abstract class AndroidDpConvertMobile {

    /**
     * When false, log() prints nothing at all.
     */
    private final boolean debug;
    /**
     * Module folder relative to user.dir; every path becomes user.dir/module/src/main/res/...
     */
    private final String module;

    public AndroidDpConvertMobile(boolean debug, String module) {
        this.debug = debug;
        this.module = module;
    }

    /**
     * Prefix for log lines; subclasses may override it.
     */
    protected String getClassTag() {
        return AndroidDpConvertMobile.class.getSimpleName();
    }

    /**
     * Override to return false to skip performTxSizeDimenConvert for every converter.
     */
    protected boolean isConvertTextSize() {
        return true;
    }

    /**
     * Override to return false to skip writeDebugString for every converter.
     */
    protected boolean isConvertDebugString() {
        return true;
    }

    public abstract void fetchConverters(List<DimenConverter> out);

    /**
     * Fetches the converters and runs each one.
     */
    public void convert() throws IOException {
        List<DimenConverter> converters = new ArrayList<>();
        // The subclass fills the list; an empty list makes convert() do nothing.
        fetchConverters(converters);
        for (DimenConverter converter : converters) {
            // The boolean results are ignored, so a converter whose source file is missing does
            // not stop the later ones.
            converter.performDimenConvert();
            if (isConvertTextSize()) {
                converter.performTxSizeDimenConvert();
            }
            if (isConvertDebugString()) {
                // An IOException here leaves convert() and skips the remaining converters.
                converter.writeDebugString();
            }
        }
    }

    private void log(String message) {
        if (debug) {
            System.out.println(getClassTag() + ": " + message);
        }
    }

    public interface DimenConverter {
        String noteText();

        boolean performDimenConvert();

        boolean performTxSizeDimenConvert();

        void writeDebugString() throws IOException;
    }

    public interface IConverter {
        double conversion(String tag, double dp);

        /** a regex alternation of the units to convert, such as sp|dip|dp|px */
        String getUnits();
    }

    /**
     * Inner rather than static, so it needs an enclosing AndroidDpConvertMobile instance to reach
     * module and log().
     */
    public abstract class DpiBaseConverter implements DimenConverter {

        public abstract String getConvertValuesName();

        public abstract double convertDimen(double dp);

        public abstract double convertTxSizeDimen(double dp);

        public String getDefaultValuesPath() {
            return new File(System.getProperty("user.dir"), module + "/src/main/res/values").getPath();
        }

        public String getConvertValuesPath() {
            return new File(System.getProperty("user.dir"), module + "/src/main/res/" + getConvertValuesName()).getPath();
        }

        @Override
        public void writeDebugString() throws IOException {
            File file = new File(getConvertValuesPath(), "debug_strings.xml");
            // Creates the target values folder first, since it may not exist yet.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                    + "    <string name=\"dimen_converter\">" + noteText() + "</string>\n</resources>\n")
                    .getBytes(StandardCharsets.UTF_8));
            log(file.getPath());
        }

        /**
         * Copies srcDir/fileName to dstDir/fileName, converting each dimen whose value is a number
         * followed by one of c's units; other lines are copied as they are.
         *
         * @return false when the source file is missing or cannot be converted
         */
        public boolean performDimenConvert(String srcDir, String dstDir, String fileName, IConverter c) {
            File src = new File(srcDir, fileName);
            if (!src.isFile()) {
                return false;
            }
            // Group 1 is the name, group 2 a signed integer or decimal, and group 3 one of c's
            // units; whitespace around the value and unit is allowed. The units string is inserted
            // as regex, so it must be a valid alternation. A value such as @dimen/a never matches
            // and is copied unchanged.
            Pattern pattern = Pattern.compile("<dimen name=\"([^\"]+)\">\\s*(-?\\d+(?:\\.\\d+)?)\\s*("
                    + c.getUnits() + ")\\s*</dimen>");
            File dst = new File(dstDir, fileName);
            // The destination folder is created before the writer opens; newBufferedWriter creates
            // or truncates the file.
            dst.getParentFile().mkdirs();
            try (BufferedReader reader = Files.newBufferedReader(src.toPath(), StandardCharsets.UTF_8);
                 Writer writer = Files.newBufferedWriter(dst.toPath(), StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = pattern.matcher(line);
                    // Collects the rebuilt line: matched parts replaced, everything between them
                    // kept.
                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        double value = c.conversion(m.group(1), Double.parseDouble(m.group(2)));
                        // Rounds to two places half up, then drops trailing zeros. Example: if
                        // conversion divides by 1.5, then 40 gives 26.666… and becomes 26.67. 30
                        // gives 20.00, which stripTrailingZeros turns into 2E+1, and toPlainString
                        // prints as 20.
                        String rounded = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                                .stripTrailingZeros().toPlainString();
                        // quoteReplacement keeps a '$' or '\' in the name from being read as a
                        // group reference. Whitespace inside the tag is not carried into the
                        // output.
                        m.appendReplacement(sb, Matcher.quoteReplacement(
                                "<dimen name=\"" + m.group(1) + "\">" + rounded + m.group(3) + "</dimen>"));
                    }
                    m.appendTail(sb);
                    writer.write(sb.toString());
                    // Every written line ends with \n, whatever line ending the source used.
                    writer.write('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Prints the trace and reports failure to the caller.
                return false;
            }
            log(dst.getPath());
            return true;
        }
    }
}
