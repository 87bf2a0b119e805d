/*
 * Estimates a classifier's accuracy by repeated k-fold cross-validation. Each run shuffles a copy
 * of the data, trains a fresh copy of the classifier on each fold's training part, and averages
 * the fold test accuracies into one value per run; the per-run values are summarised as a Stats
 * with mean and standard deviation. The classifier and data must be set first, through the
 * constructor, the setters or setOptions, which also reads run, fold and confidence-interval
 * counts and keeps the leftover arguments as classifier options. main chains these steps and
 * reports the mean with a confidence half-width derived from the standard error.
 */
package weka.classifiers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;

import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.core.converters.ConverterUtils;
import weka.experiment.Stats;

public class CrossValidator implements OptionHandler {
    private static final int DEFAULT_NUM_FOLDS = 10;
    private static final int DEFAULT_NUM_RUNS = 10;
    private static final int DEFAULT_NUM_STDS = 1;

    /**
     * Unseeded, so shuffles differ between program executions; being shared across runs, each run
     * also gets a different ordering.
     */
    private Random _rand = new Random();
    private Instances _data = null;
    private Classifier _classifier = null;
    private String _classifierName = null;
    private int _numRuns = DEFAULT_NUM_RUNS;
    private int _numFolds = DEFAULT_NUM_FOLDS;
    /**
     * After setOptions this holds the whole argument array, with the entries consumed by
     * Utils.getOption left as empty strings.
     */
    private ArrayList<String> _classifierOptions = new ArrayList<String>();
    private int _numStds = DEFAULT_NUM_STDS; // Use +/- numStds standard deviations to estimate confidence intervals

    public CrossValidator() {
    }

    public CrossValidator(Classifier classifier,
                          Instances data) {
        setClassifier(classifier);
        setData(data);
    }

    public Stats evaluateAccuracy() throws Exception {
        return evaluateAccuracy(_numFolds, _numRuns);
    }

    public Stats evaluateAccuracy(int numFolds, int numRuns) throws Exception {
        if (_classifier == null || _data == null) {
            throw new Exception("Must set classifier and dataset before running evaluateAccuracy");
        }
        
        Stats testAccuracyStats = new Stats();

        for (int run = 0; run < numRuns; run++) {
            // Shuffling a copy leaves _data in its original order for later runs and callers.
            Instances randData = new Instances(_data);
            randData.randomize(_rand);
            
            double testAccuracy = 0.0;

            for (int n = 0; n < numFolds; n++) {
                Instances trainData = randData.trainCV(numFolds, n);
                Instances testData = randData.testCV(numFolds, n);
                // A fresh copy per fold means no fold trains on a model already fitted to another
                // fold, and the configured _classifier stays untrained.
                Classifier c = Classifier.makeCopy(_classifier);
                Evaluation evaluation = new Evaluation(trainData);
                c.buildClassifier(trainData);

                evaluation.evaluateModel(c, testData);
                // Dividing each fold's percentage by numFolds makes the sum the mean fold
                // accuracy; with 10 folds at 90% each, 10 × 9.0 gives 90.0 for the run.
                testAccuracy += evaluation.pctCorrect() / numFolds;
            }
            
            testAccuracyStats.add(testAccuracy);
        }

        // Mean and stdDev are computed over the numRuns per-run averages, not over individual
        // folds.
        testAccuracyStats.calculateDerived();
        return testAccuracyStats;
    }

    @Override
    public void setOptions(String[] options) throws Exception {
        // Classifier and data must be supplied; runs, folds and ci are optional
        String classifierName = Utils.getOption("classifier", options);
        String dataFileName = Utils.getOption("data", options);
        String numRunsString = Utils.getOption("runs", options);
        String numFoldsString = Utils.getOption("folds", options);
        String numStdsString = Utils.getOption("ci", options);

        if (classifierName.isEmpty()) {
            throw new Exception("Must specify --classifier flag");
        }

        if (dataFileName.isEmpty()) {
            throw new Exception("Must specify --data flag");
        }

        if (numRunsString.isEmpty()) {
            _numRuns = DEFAULT_NUM_RUNS;
        } else {
            _numRuns = Integer.parseInt(numRunsString);
        }

        if (numFoldsString.isEmpty()) {
            _numFolds = DEFAULT_NUM_FOLDS;
        } else {
            _numFolds = Integer.parseInt(numFoldsString);
        }

        if (numStdsString.isEmpty()) {
            _numStds = DEFAULT_NUM_STDS;
        } else {
            _numStds = Integer.parseInt(numStdsString);
        }

        _classifierOptions.clear();
        // The arguments are copied before Classifier.forName receives the same array, so the
        // stored copy reflects the arguments as they were after this method's own getOption calls.
        _classifierOptions.addAll(Arrays.asList(options));
        setClassifier(Classifier.forName(classifierName, options));

        ConverterUtils.DataSource dataSource = new ConverterUtils.DataSource(dataFileName);
        setData(dataSource.getDataSet());
    }

    @Override
    public Enumeration listOptions() {
        ArrayList<Option> options = new ArrayList<Option>();

        options.add(new Option("Name of classifier",
                               "classifier",
                               1,
                               "-classifier <name>"));

        options.add(new Option("Path to data file",
                               "data",
                               1,
                               "-data < file>"));

        options.add(new Option("Number of runs to perform",
                               "runs",
                               1,
                               "-runs <num>"));

        options.add(new Option("Number of folds to use",
                               "folds",
                               1,
                               "-folds <num>"));

        options.add(new Option("Use +/- <n> standard deviations for confidence intervals",
                               "ci",
                               1,
                               "-ci <n>"));

        return Collections.enumeration(options);
    }

    @Override
    public String[] getOptions() {
        String[] options = new String[5];

        options[0] = "classifier";
        options[1] = "data";
        options[2] = "runs";
        options[3] = "folds";
        options[4] = "ci";

        return options;
    }

    public Instances getData() {
        return _data;
    }

    public void setData(Instances data) {
        _data = data;
        // A class index of -1 means none is set; the last attribute is then taken as the class, as
        // trainCV and Evaluation need one.
        if (_data.classIndex() == -1) {
            _data.setClassIndex(_data.numAttributes() - 1);
        }
    }

    public int getNumRuns() {
        return _numRuns;
    }

    public void setNumRuns(int numRuns) {
        _numRuns = numRuns;
    }

    public int getNumFolds() {
        return _numFolds;
    }

    public void setNumFolds(int numFolds) {
        _numFolds = numFolds;
    }

    public String getClassifierName() {
        return _classifierName;
    }

    public Classifier getClassifier() {
        return _classifier;
    }

    public void setClassifier(Classifier classifier) {
        _classifier = classifier;
        // The stored name is the fully qualified class name, which main prints.
        _classifierName = classifier.getClass().getName();
    }

    public int getNumStds() {
        return _numStds;
    }

    public void setNumStds(int n) {
        _numStds = n;
    }

    public String getClassifierOptionsString() {
        StringBuffer buffer = new StringBuffer();
        Iterator<String> i = _classifierOptions.iterator();

        while (i.hasNext()) {
            String s = i.next();
            buffer.append(s);
            // Skipping the space after empty strings hides the entries blanked by getOption.
            // Example: ["", "", "", "", "-C", "0.25"] gives "-C 0.25", since only "-C" is
            // non-empty with an element after it.
            if (!s.isEmpty() && i.hasNext()) {
                buffer.append(" ");
            }
        }

        return buffer.toString();
    }

    public static void main(String[] args) throws Exception {
        // Parse command line options
        CrossValidator cv = new CrossValidator();
        cv.setOptions(args);

        Stats testAccuracyStats = cv.evaluateAccuracy();
        String classifierName = cv.getClassifierName();
        String optionsString = cv.getClassifierOptionsString();
        String classifierDescription;
        
        if (optionsString.isEmpty()) {
            classifierDescription = classifierName;
        } else {
            classifierDescription = classifierName + " " + optionsString;
        }

        // Standard error of the mean over runs, scaled by the chosen number of deviations; a
        // stdDev of 2.0 over 4 runs with ci 1 prints +/- 1.0.
        double standardError = testAccuracyStats.stdDev / Math.sqrt(cv.getNumRuns());
        double confidenceInterval = standardError * cv.getNumStds();

        // Print out average test accuracy over all runs
        System.out.printf("%s: %f (+/- %f)\n",
                          classifierDescription,
                          testAccuracyStats.mean,
                          confidenceInterval);
    }
}
