/*
 * These tests check the cross-validation programs and their library calls. The command-line entry
 * points run while standard output is redirected into a buffer. Each printed line is then matched
 * against a classifier description, followed by a mean and a spread, and the mean must lie between
 * 0 and 100. Other tests call evaluation directly on small in-memory or file data. The last test
 * checks that missing flags or an unset classifier are refused with exact messages.
 */
package weka.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import weka.classifiers.trees.J48;
import weka.core.Instances;
import weka.core.converters.ConverterUtils;
import weka.experiment.Stats;

public class CrossValidatorTest {
    private static final String DATA = "data/weather.arff";
    /**
     * Colon, space, a decimal mean captured as group 1, then a parenthesised "+/-" spread; for
     * example ": 64.2857 (+/- 5.1234)" matches and yields 64.2857.
     */
    private static final String RESULT = ": (\\d+\\.\\d+) \\(\\+/- \\d+\\.\\d+\\)";

    /**
     * Restoring the original stream in the finally block means a throwing program cannot leave
     * System.out redirected for later tests; the autoflush stream ensures the buffer holds
     * everything printed before it is read.
     */
    private static String output(ThrowingRunnable program) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private static void assertPercentage(String line, String description) {
        // The description is quoted so that dots in class names match literally, and matches()
        // requires the whole line to fit, so nothing may precede the description or follow the
        // spread.
        Matcher m = Pattern.compile(Pattern.quote(description) + RESULT).matcher(line);
        assertTrue(line, m.matches());
        double mean = Double.parseDouble(m.group(1));
        assertTrue(line, mean >= 0 && mean <= 100);
    }

    @Test
    public void crossValidatorProgramPrintsMeanAccuracyWithClassifierOptions() throws Throwable {
        String out = output(() -> CrossValidator.main(new String[] {
            "-classifier", "weka.classifiers.trees.J48", "-data", DATA, "-runs", "5", "-folds", "3", "-C", "0.1"}));
        // String.split drops trailing empty strings, so a final newline adds no element and the
        // length equals the number of printed lines.
        String[] lines = out.split("\n");
        assertEquals(out, 1, lines.length);
        // The expected description ends in "-C 0.1", so the program must pass the flags left over
        // after its own options on to the classifier.
        assertPercentage(lines[0], "weka.classifiers.trees.J48 -C 0.1");
    }

    @Test
    public void batchProgramPrintsALinePerListedClassifierWithItsOptions() throws Throwable {
        String out = output(() -> BatchCrossValidator.main(new String[] {
            "-classifiers", "weka.classifiers.trees.J48 -C 0.1,weka.classifiers.bayes.NaiveBayes,weka.classifiers.trees.J48 -U",
            "-data", DATA, "-runs", "2", "-folds", "3"}));
        String[] lines = out.split("\n");
        assertEquals(out, 3, lines.length);
        assertPercentage(lines[0], "weka.classifiers.trees.J48 -C 0.1");
        // The trailing space before the colon is expected even when a classifier is given no
        // options.
        assertPercentage(lines[1], "weka.classifiers.bayes.NaiveBayes ");
        assertPercentage(lines[2], "weka.classifiers.trees.J48 -U");
    }

    @Test
    public void evaluateAccuracyGivesAValuePerRunAndScoresALearnableClassExactly() throws Exception {
        // The class value always equals attribute a across the ten rows, so a tree can learn it
        // perfectly.
        Instances data = new Instances(new StringReader("@relation exact\n"
            + "@attribute a {x,y}\n@attribute class {x,y}\n@data\n"
            + "x,x\ny,y\nx,x\ny,y\nx,x\ny,y\nx,x\ny,y\nx,x\ny,y\n"));
        Stats stats = new CrossValidator(new J48(), data).evaluateAccuracy(5, 3);
        // A count of 3 matches the second argument, giving one accuracy per run; a mean of exactly
        // 100 requires every run to classify all rows correctly.
        assertEquals(3, stats.count, 0);
        assertEquals(100, stats.mean, 1e-9);
    }

    @Test
    public void batchLibraryCallRunsAndReportsEachNamedClassifier() throws Throwable {
        Instances data = new ConverterUtils.DataSource(DATA).getDataSet();
        BatchCrossValidator batch = new BatchCrossValidator(
            Arrays.asList("weka.classifiers.trees.J48", "weka.classifiers.bayes.NaiveBayes"), data);
        ArrayList<Stats> stats = batch.run();
        assertEquals(2, stats.size());
        // No run count was supplied, yet five values are expected, which fixes the default number
        // of runs at five.
        assertEquals(5, stats.get(1).count, 0);

        String[] lines = output(batch::runAndPrintReport).split("\n");
        assertEquals(2, lines.length);
        assertPercentage(lines[0], "weka.classifiers.trees.J48 ");
        assertPercentage(lines[1], "weka.classifiers.bayes.NaiveBayes ");
    }

    @Test
    public void missingFlagsAndUnsetClassifierAreRefused() {
        assertEquals("Must specify --classifier flag", assertThrows(Exception.class,
            () -> new CrossValidator().setOptions(new String[] {"-data", DATA})).getMessage());
        assertEquals("Must specify --data flag", assertThrows(Exception.class,
            () -> new CrossValidator().setOptions(new String[] {"-classifier", "weka.classifiers.trees.J48"})).getMessage());
        assertEquals("Must specify --classifiers flag", assertThrows(Exception.class,
            () -> new BatchCrossValidator().setOptions(new String[] {"-data", DATA})).getMessage());
        assertEquals("Must specify --data flag", assertThrows(Exception.class,
            () -> new BatchCrossValidator().setOptions(new String[] {"-classifiers", "weka.classifiers.trees.J48"})).getMessage());
        // A default-constructed validator has neither a classifier nor data, so the no-argument
        // evaluation must throw before doing any work.
        assertEquals("Must set classifier and dataset before running evaluateAccuracy",
            assertThrows(Exception.class, () -> new CrossValidator().evaluateAccuracy()).getMessage());
    }
}
