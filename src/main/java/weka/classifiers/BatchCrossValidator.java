/*
 * Runs repeated k-fold cross-validation for several classifiers on one dataset and prints each
 * one's mean accuracy with its standard deviation. Settings come either from the constructor,
 * which gives each name no options, or from setOptions, which splits a comma-separated classifier
 * list into parallel lists of names and option arrays and loads the data file. run builds each
 * classifier by name and hands it, with the shared data and this object's fold and run counts, to
 * a CrossValidator. It returns results in list order, which runAndPrintReport relies on to pair
 * each result with its name and options.
 */
package weka.classifiers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.core.converters.ConverterUtils;
import weka.experiment.Stats;

public class BatchCrossValidator implements OptionHandler {
    private static final int DEFAULT_NUM_FOLDS = 10;
    private static final int DEFAULT_NUM_RUNS = 5;

    private Instances _data = null;
    private int _numRuns = DEFAULT_NUM_RUNS;
    private int _numFolds = DEFAULT_NUM_FOLDS;
    private ArrayList<String> _classifierNames = new ArrayList<String>();

    // Array of classifier options for each entry of _classifierNames, in the same order
    private ArrayList<String[]> _classifierOptions = new ArrayList<String[]>();

    public BatchCrossValidator() {
    }

    public BatchCrossValidator(List<String> classifierNames,
                               Instances data) {
        _classifierNames.addAll(classifierNames);
        for (String name : classifierNames) {
            // One empty options array per name keeps _classifierOptions index-aligned with
            // _classifierNames, which run and runAndPrintReport both rely on.
            _classifierOptions.add(new String[0]);
        }
        _data = data;
    }

    @Override
    public void setOptions(String[] options) throws Exception {
        // Comma-separated list of classifier names and option strings (e.g. J48 -N 2,NaiveBayes,...)
        String classifiersString = Utils.getOption("classifiers", options);
        // Utils.getOption looks for the flag with a leading dash and returns an empty string when
        // it is absent, so a missing flag shows up as isEmpty below.
        String dataFileName = Utils.getOption("data", options);
        String numRunsString = Utils.getOption("runs", options);
        String numFoldsString = Utils.getOption("folds", options);

        if (classifiersString.isEmpty()) {
            throw new Exception("Must specify --classifiers flag");
        }

        if (dataFileName.isEmpty()) {
            throw new Exception("Must specify --data flag");
        }

        if (numRunsString.isEmpty()) {
            _numRuns = DEFAULT_NUM_RUNS;
        } else {
            // A non-numeric value makes parseInt throw NumberFormatException, which aborts
            // setOptions before any lists or data are changed.
            _numRuns = Integer.parseInt(numRunsString);
        }

        if (numFoldsString.isEmpty()) {
            _numFolds = DEFAULT_NUM_FOLDS;
        } else {
            _numFolds = Integer.parseInt(numFoldsString);
        }

        // Clearing first makes a repeated setOptions call replace the earlier classifier list
        // instead of appending to it.
        _classifierNames.clear();
        _classifierOptions.clear();

        parseClassifiersAndOptions(classifiersString);

        ConverterUtils.DataSource dataSource = new ConverterUtils.DataSource(dataFileName);
        // Loading happens last, so a bad data path fails only after the classifier lists have
        // already been replaced.
        _data = dataSource.getDataSet();
    }

    @Override
    public Enumeration listOptions() {
        ArrayList<Option> options = new ArrayList<Option>();

        options.add(new Option("Comma-separated list of classifiers to run",
                               "classifiers",
                               1,
                               "-classifiers name1,name2,name3,..."));

        options.add(new Option("Path to data file",
                               "data",
                               1,
                               "-data < file>"));

        options.add(new Option("Number of runs to perform per classifier",
                               "runs",
                               1,
                               "-runs <num>"));

        options.add(new Option("Number of folds to use in cross validation",
                               "folds",
                               1,
                               "-folds <num>"));

        return Collections.enumeration(options);
    }

    @Override
    public String[] getOptions() {
        // Only the four flag names are returned, without their current values.
        String[] options = new String[4];

        options[0] = "classifiers";
        options[1] = "data";
        options[2] = "runs";
        options[3] = "folds";

        return options;
    }

    // Run cross validation for each classifier, and return Stats instances
    public ArrayList<Stats> run() throws Exception {
        ArrayList<Stats> result = new ArrayList<Stats>(_classifierNames.size());

        for (int i = 0; i < _classifierNames.size(); i++) {
            String name = _classifierNames.get(i);
            // The stored options array is cloned, so any change the classifier makes to the array
            // it is given cannot alter the options later printed in the report.
            Classifier classifier = Classifier.forName(name, _classifierOptions.get(i).clone());

            // Each CrossValidator shares the same _data, and its constructor sets the class index
            // to the last attribute if none is set; the first classifier's setup therefore fixes
            // it for the rest.
            CrossValidator cv = new CrossValidator(classifier, _data);
            // This object's own folds and runs are passed explicitly, so CrossValidator's defaults
            // do not apply here.
            result.add(cv.evaluateAccuracy(_numFolds, _numRuns));
        }

        return result;
    }

    /**
     * Example: join(["-C", "0.25"], " ") gives "-C 0.25", and an empty array gives "".
     */
    public static String join(String[] strings, String delimiter) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < strings.length; i++) {
            buffer.append(strings[i]);
            if (i != strings.length - 1) {
                buffer.append(delimiter);
            }
        }

        return buffer.toString();
    }

    public void runAndPrintReport() throws Exception {
        ArrayList<Stats> stats = run();

        for (int i = 0; i < stats.size(); i++) {
            String name = _classifierNames.get(i);
            // Index i of stats matches index i of both lists because run adds one result per
            // classifier in list order.
            String optionsAsString = join(_classifierOptions.get(i), " ");
            System.out.printf("%s %s: %f (+/- %f)\n",
                              name,
                              optionsAsString,
                              stats.get(i).mean,
                              stats.get(i).stdDev);
        }
    }

    private void parseClassifiersAndOptions(String s) {
        // Remove quotes
        s = s.replaceAll("\"", "");
        s = s.replaceAll("\'", "");

        // Split by comma
        for (String nameAndOptionsString: s.split(",")) {
            // The first space-separated token is the name and the rest are options, so names and
            // options need single spaces with none around the commas. Example: "J48 -C
            // 0.25,NaiveBayes" yields names [J48, NaiveBayes] with options [[-C, 0.25], []].
            String[] nameAndOptionsArray = nameAndOptionsString.split(" ");
            String classifierName = nameAndOptionsArray[0];
            String[] optionsArray;

            if (nameAndOptionsArray.length == 1) {
                optionsArray = new String[0];
            } else {
                optionsArray = Arrays.copyOfRange(nameAndOptionsArray, 1, nameAndOptionsArray.length);
            }

            _classifierNames.add(classifierName);
            _classifierOptions.add(optionsArray);
        }
    }

    public static void main(String[] args) throws Exception {
        BatchCrossValidator batchCrossValidator = new BatchCrossValidator();
        // setOptions must come first, since the no-argument constructor leaves the data unset and
        // the classifier lists empty.
        batchCrossValidator.setOptions(args);
        batchCrossValidator.runAndPrintReport();
    }
}
