package mic.app.gastosdiarios_clasico.dialogfragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * DialogFragment  for calculator.
 */
public class DialogFragmentCalculator extends DialogFragment {

    /**
     * Interface for button Yes. This allows DialogFragment, return values
     */
    public interface OnUpdateResultListener {
        void onUpdateResult(String value);
    }

    private OnUpdateResultListener    updateListener;
    private Context                 context;
    private TextView                textOperator, textResult;
    private Function                func;
    /**
     * value holds the whole expression as typed and shown, e.g. "12+3". The amounts are parsed
     * back out of it.
     */
    private String                  value;

    /**
     * The pending operator. NO_ACTION maps to an empty symbol in getOperator().
     */
    private int     action              = NO_ACTION;
    private double  amount1             = 0.0;
    private double  amount2             = 0.0;
    private double  result              = 0.0;

    private static final int    NO_ACTION           = -2;
    private static final int    ADDITION            = 1;
    private static final int    SUBTRACTION         = 2;
    private static final int    MULTIPLICATION      = 3;
    private static final int    DIVISION            = 4;

    private static final String TAG                 = "DIALOG_CALCULATOR";

    /**
     * Add actions with operators
     * @param operator Define operator
     */
    private void addAction(int operator) {

        // Operators are ignored while the expression is empty.
        if (!value.isEmpty()) {

            Log.i(TAG, "addAction() > this action: " + getOperator(operator));

            // With an operator already pending, the expression is evaluated first, so "12+3"
            // followed by x becomes "15x".
            switch (action) {
                case ADDITION:
                case SUBTRACTION:
                case MULTIPLICATION:
                case DIVISION:
                    Log.i(TAG, "addAction() > last action: " + getOperator(action));
                    setCalculation();
                    break;
            }

            action = operator;
            value += getOperator(action);
            textResult.setText(value);
            textOperator.setText(getOperator(action));
        }
    }

    /**
     * Add number to result
     * @param number Number or point
     */
    private void addNumber(String number) {

        // A leading point on an empty expression is refused, and the display is only cleared.
        if (value.isEmpty() && number.equals(".")) {

            textResult.setText("");

        } else {

            value   += number;
            textResult.setText(value);
        }
    }

    /**
     * Get first amount from operator (-, +, ÷, x).
     * Needed when the sign was changed.
     * @return Double
     */
    private double getAmount1() {

        if (!value.isEmpty()) {

            // Splits at the first pending symbol after the first character, so a leading minus
            // (e.g. "-5-3") stays with the first amount. Without the symbol the last result is used.
            int indexa = value.indexOf(getOperator(action), 1);

            if (indexa > 0) {

                String strAmount = value.substring(0, indexa);

                return func.strToDouble(strAmount);

            } else {

                Log.i(TAG, "getAmount1() > value: " + value + ", index: " + indexa);
                return result;
            }

        } else {

            return 0.0;
        }
    }

    /**
     * Get second amount from operator (-, +, ÷, x).
     * @return Double
     */
    private double getAmount2() {

        if (!value.isEmpty()) {

            // Takes everything after the first pending symbol past the first character, e.g. "12+3"
            // and "-12+3" give "3". indexb is the length and is never 0 here.
            int indexa = value.indexOf(getOperator(action), 1);
            int indexb = value.length();

            if (indexa > 0 && indexb > 0) {

                String strAmount = value.substring(indexa + 1, indexb);

                return func.strToDouble(strAmount);

            } else {

                Log.i(TAG, "getAmount2() > value: " + value + ", index: " + indexa);
            }

        } else {

            return 0.0;
        }

        return 0.0;
    }

    /**
     * Get symbol for operator
     * @param operator 1,2,3,4
     * @return String symbol
     */
    private String getOperator(int operator) {

        String symbol;

        switch (operator) {

            case ADDITION:
                symbol = "+";
                break;

            case SUBTRACTION:
                symbol = "-";
                break;

            case MULTIPLICATION:
                symbol = "x";
                break;

            case DIVISION:
                // This is the division sign. isEndOperator() must check the same four symbols.
                symbol = "\u00f7";
                break;

            default:
                symbol = "";
        }

        return symbol;
    }

    /**
     * Initialization variables
     * @param context Context
     * @param oldValue Value for result
     * @param listener Interface for result
     */
    private void initialize(Context context, String oldValue, OnUpdateResultListener listener) {

        this.updateListener = listener;
        this.value          = oldValue;
        this.context        = context;
        this.func           = new Function(context);
    }

    /**
     * Check if actual value for results, has a valued in last position, and break calculation
     * @return False if all is right, or True
     */
    private boolean isEndOperator() {

        boolean error = false;
        String lastString;

        // Looks only at the last character, e.g. "12+" gives true and "12" gives false. An empty
        // expression gives false.
        if (!value.isEmpty()) {

            int indexLast = value.length();
            lastString = value.substring(indexLast - 1, indexLast);

            if (lastString.equals("+") || lastString.equals("-") || lastString.equals("x") ||
                    lastString.equals("\u00f7")) {
                error = true;
            }
        }

        return error;
    }

    /**
     * This method creates an instance of this class and return a Dialog, with calculator
     * Return an instance of this class
     * @param oldValue Value for result
     * @param listener Interface for result
     * @return Instance
     */
    public static DialogFragmentCalculator newInstance(Context context, String oldValue,
                                                       OnUpdateResultListener listener) {

        Log.i(TAG, "DialogFragmentCalendar()");

        // Fields are set through initialize(), not an arguments Bundle, so they exist only on this
        // instance. See setRetainInstance() in onCreateView() and onCreate().
        DialogFragmentCalculator fragmentCalculator = new DialogFragmentCalculator();
        fragmentCalculator.initialize(context, oldValue, listener);

        return fragmentCalculator;
    }

    /**
     * Do calculation in decimal mode
     */
    private void setCalculation() {

        if (!value.isEmpty()) {

            amount1 = getAmount1();
            amount2 = getAmount2();

            switch (action) {

                case ADDITION:
                    result = amount1 + amount2;
                    break;
                case SUBTRACTION:
                    result = amount1 - amount2;
                    break;
                case MULTIPLICATION:
                    result = amount1 * amount2;
                    break;
                case DIVISION:
                    // Double division never throws. A zero divisor gives Infinity or NaN.
                    result = amount1 / amount2;
                    break;
            }

            Log.i(TAG, "setCalculation(): " + amount1 + " "
                    + getOperator(action) + " " + amount2 + " = " + result);

            // The rounded result replaces the whole expression, so it becomes the first amount of
            // the next operation.
            value = func.roundDouble(result);
            textResult.setText(value);
            textOperator.setText("=");
        }
    }

    /**
     * Clear values
     */
    private void setClear() {

        Log.i(TAG, "setClear() > Clear all!");

        action   = NO_ACTION;

        amount1 = 0.0;
        amount2 = 0.0;
        result  = 0.0;

        value   = "";
        textResult.setText("");
        textOperator.setText("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Recreated by the system, e.g. after process death, newInstance() did not run and there
        // is no listener to return to. The fields get empty values and the dialog is closed.
        if (updateListener == null) {
            initialize(requireContext(), "", amount -> { });
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The title feature is removed here, before the dialog content is added.
        // setRetainInstance(true) keeps this instance across configuration changes, so the
        // listener and expression from newInstance() are kept.
        View view = inflater.inflate(R.layout.dialog_calculator, container);

        //Remove the title of the dialog
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //Saving Instance of the DialogFragment
        setRetainInstance(true);

        return view;
    }

    @Override
    public void onStart() {

        super.onStart();

        // Landscape keeps the dialog's default size. Portrait stretches it to full width once
        // super.onStart() has shown the window.
        if (!func.isLandscape()) { //Only for Portrait mode

            //Full width, height wraps the content
            getDialog().getWindow()
                    .setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTitleDialog(R.id.titleDialog);

        textOperator                    = view.findViewById(R.id.textOperator);
        textResult                      = view.findViewById(R.id.textResult);

        Button buttonClear              = view.findViewById(R.id.buttonClear);
        Button buttonResult             = view.findViewById(R.id.buttonResult);

        ImageView imageDelete           = view.findViewById(R.id.imageDelete);

        Button buttonSign               = theme.setCalculatorButtonOperator(R.id.buttonSign);
        Button buttonDivision           = theme.setCalculatorButtonOperator(R.id.buttonDivide);
        Button buttonMultiplication     = theme.setCalculatorButtonOperator(R.id.buttonMultiply);
        Button buttonAddition           = theme.setCalculatorButtonOperator(R.id.buttonAdd);
        Button buttonSubtraction        = theme.setCalculatorButtonOperator(R.id.buttonDeduct);

        Button buttonDot                = theme.setCalculatorButtonNumber(R.id.buttonPoint);
        Button button0                  = theme.setCalculatorButtonNumber(R.id.button0);
        Button button1                  = theme.setCalculatorButtonNumber(R.id.button1);
        Button button2                  = theme.setCalculatorButtonNumber(R.id.button2);
        Button button3                  = theme.setCalculatorButtonNumber(R.id.button3);
        Button button4                  = theme.setCalculatorButtonNumber(R.id.button4);
        Button button5                  = theme.setCalculatorButtonNumber(R.id.button5);
        Button button6                  = theme.setCalculatorButtonNumber(R.id.button6);
        Button button7                  = theme.setCalculatorButtonNumber(R.id.button7);
        Button button8                  = theme.setCalculatorButtonNumber(R.id.button8);
        Button button9                  = theme.setCalculatorButtonNumber(R.id.button9);

        Button buttonYes                = theme.setButton(R.id.buttonYes);
        Button buttonNo                 = theme.setButton(R.id.buttonNo);

        textOperator.setText("");
        // Shows the value passed to newInstance().
        textResult.setText(value);

        buttonClear.setOnClickListener( v -> setClear());

        imageDelete.setOnClickListener( v -> {

            // Removes one character, whether a digit, point or operator symbol.
            if (!value.isEmpty()) {

                // Sin el símbolo no queda operación pendiente
                if (isEndOperator()) {
                    action = NO_ACTION;
                }
                value   = value.substring(0, value.length() - 1);
                textResult.setText(value);
            }
        });

        buttonSign.setOnClickListener( v -> {

            if (!value.isEmpty()) {

                // A pending operation is evaluated first, then the shown number is negated and no
                // operation stays pending. The operator display shows ±.
                if (action != NO_ACTION) {
                    setCalculation();
                    action = NO_ACTION;
                }
                amount1 = func.strToDouble(value) * -1;
                value = func.roundDouble(amount1);
                textResult.setText(value);
                textOperator.setText("\u00B1");
            }
        });

        buttonDivision.setOnClickListener(v -> addAction(DIVISION));
        buttonMultiplication.setOnClickListener(v -> addAction(MULTIPLICATION));
        buttonAddition.setOnClickListener(v -> addAction(ADDITION));
        buttonSubtraction.setOnClickListener(v -> addAction(SUBTRACTION));

        buttonResult.setOnClickListener( v -> {
            // Sin operador pendiente no hay nada que calcular
            if (action != NO_ACTION) {
                setCalculation();
            }
            // Resetting action stops the next operator press from evaluating the expression again.
            action = NO_ACTION;
        });

        buttonDot.setOnClickListener(v -> {

            // No point directly after an operator symbol, nor a second one in the same number.
            // addNumber() also refuses a point on an empty expression.
            if (!isEndOperator() && !value.matches(".*\\.\\d*")) {
                addNumber(".");
            }
        });
        button0.setOnClickListener(v -> addNumber("0"));
        button1.setOnClickListener(v -> addNumber("1"));
        button2.setOnClickListener(v -> addNumber("2"));
        button3.setOnClickListener(v -> addNumber("3"));
        button4.setOnClickListener(v -> addNumber("4"));
        button5.setOnClickListener(v -> addNumber("5"));
        button6.setOnClickListener(v -> addNumber("6"));
        button7.setOnClickListener(v -> addNumber("7"));
        button8.setOnClickListener(v -> addNumber("8"));
        button9.setOnClickListener(v -> addNumber("9"));

        /* *************************************************************************************** */
        //Call updateListener.onUpdateResult() to return values to the caller

        buttonYes.setOnClickListener( v -> {

            // A pending operation is evaluated before returning, so "12+3" returns the rounded 15.
            if (action != NO_ACTION) { // Only if needed

                setCalculation();
            }

            updateListener.onUpdateResult(textResult.getText().toString());
            dismiss();
        });

        buttonNo.setOnClickListener( v -> {

            // Cancelling returns an empty string.
            updateListener.onUpdateResult("");
            dismiss();
        });
    }
}
