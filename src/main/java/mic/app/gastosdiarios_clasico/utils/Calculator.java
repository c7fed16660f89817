/*
 * Keeps a keypad calculator's input as one expression string such as "12+3", with at most one
 * pending operator held in action. Digit and decimal keys append to that string. An operator key
 * first evaluates any pending operation and then appends its own symbol. Evaluation splits the
 * string at the operator symbol, parses both sides through func.strToDouble, computes on doubles
 * and replaces the string with func.roundDouble of the result, so the next operation starts from
 * that text. The confirm key copies the displayed text into a caller's EditText and dismisses dlg.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Holds the state for one calculator dialog; textResult and textOperator must be set before any
 * key handler runs, since every handler writes to them.
 */
class Calculator {

    private static final String TAG = "CALCULATOR";
    private static final int ADDITION = 1;
    private static final int SUBTRACTION = 2;
    private static final int MULTIPLICATION = 3;
    private static final int DIVISION = 4;
    private static final int NO_ACTION = -2;

    private Dialog dlg;
    private TextView textOperator;
    private TextView textResult;

    /**
     * Pending operator constant, or NO_ACTION when none; getAmount1 and getAmount2 search value
     * for its symbol.
     */
    private int action;
    private double amount1;
    private double amount2;
    /**
     * Last computed result; getAmount1 falls back to it when value holds no operator past its
     * first character.
     */
    private double result;
    /**
     * Expression text as typed and shown in textResult; empty means nothing has been entered yet.
     */
    private String value;

    private Function func;

    /**
     * Starts with an empty expression, no pending operator and zero operands.
     */
    public Calculator(Context context, Function func) {

        action = NO_ACTION;
        amount1 = 0.00;
        amount2 = 0.00;
        result = 0.00;
        this.func = func;
        value = "";
    }

    /**
     * Ignored while value is empty, so an expression can't start with an operator. Example: with
     * "12+3" pending, pressing x evaluates to 15, value becomes the rounded 15 followed by "x",
     * and x is shown as the operator.
     */
    private void addAction(int action) {

        if (!value.isEmpty()) {

            Log.i(TAG, "addAction() > this action: " + getOperator(action));

            if (this.action == ADDITION ||
                    this.action == SUBTRACTION ||
                    this.action == MULTIPLICATION ||
                    this.action == DIVISION) {

                Log.i(TAG, "addAction() > last action: " + getOperator(this.action));
                setCalculation();
            }

            this.action = action;
            value += getOperator(this.action);
            textResult.setText(value);
            textOperator.setText(getOperator(this.action));
        }
    }

    private void addNumber(String number) {

        // A decimal point as the very first key is refused and only blanks the display.
        if (value.isEmpty() && number.equals(".")) {
            textResult.setText("");
        }
        else {
            value += number;
            textResult.setText(value);
        }
    }

    private double getAmount1() {

        double amount = 0.00;

        if (!value.isEmpty()) {

            int index = value.indexOf(getOperator(action), 1);

            // The search starts after the first character, so a leading minus stays with the
            // first operand. Without the operator the last result is used instead of parsing.
            if (index > 0) {

                String amt = value.substring(0, index);
                amount = func.strToDouble(amt);
            }
            else {
                Log.i(TAG, "getAmount1() > value: " + value + ", " + "index: " + index);
                amount = result;
            }
        }

        return amount;
    }

    /**
     * Parses everything after the first operator past the first character, so "12+3" and
     * "-12+3" give 3.
     */
    private double getAmount2() {

        double amount = 0.00;

        if (!value.isEmpty()) {

            int index = value.indexOf(getOperator(action), 1);
            int stringLength = value.length();

            if (index > 0 && stringLength > 0) {
                String amt = value.substring(index + 1, stringLength);
                amount = func.strToDouble(amt);
            }
            else {
                Log.i(TAG, "getAmount2() > value: " + value + ", " + "index: " + index);
            }
        }

        return amount;
    }

    /**
     * Maps an operator constant to the symbol stored in value; NO_ACTION and any unknown value
     * give an empty string.
     */
    private String getOperator(int action) {

        String operator = "";

        switch (action) {

            case ADDITION: {
                operator = "+";
                break;
            }
            case SUBTRACTION: {
                operator = "-";
                break;
            }
            case MULTIPLICATION: {
                operator = "x";
                break;
            }
            case DIVISION: {
                operator= "÷";
                break;
            }
            default:
                break;
        }

        return operator;
    }

    /**
     * True when value ends in one of the four operator symbols; false for an empty value.
     */
    private boolean isEndOperator() {

        boolean isEndOperator = false;
        String operator;

        if (!value.isEmpty()) {

            int length = value.length();
            operator =  value.substring(length - 1, length);
            isEndOperator = operator.equals("+") || operator.equals("-")
                    || operator.equals("x") || operator.equals("÷");
        }

        return isEndOperator;
    }

    private void onClearClick(View v) {
        setClear();
    }

    private void onBackspaceClick(View v) {

        if (!value.isEmpty()) {

            // Sin el operador no queda operación pendiente
            if (isEndOperator()) {
                action = NO_ACTION;
            }
            // The last character goes whatever it is, so deleting from "12+" leaves "12" with no
            // pending operation.
            value = value.substring(0, value.length() - 1);
            textResult.setText(value);
        }
    }

    private void onOneClick(View v) {
        addNumber("1");
    }

    private void onTwoClick(View v) {
        addNumber("2");
    }

    private void onThreeClick(View v) {
        addNumber("3");
    }

    private void onFourClick(View v) {
        addNumber("4");
    }

    private void onFiveClick(View v) {
        addNumber("5");
    }

    private void onSixClick(View v) {
        addNumber("6");
    }

    private void onSevenClick(View v) {
        addNumber("7");
    }

    private void onEightClick(View v) {
        addNumber("8");
    }

    private void onNineClick(View v) {
        addNumber("9");
    }

    /**
     * A pending operation is evaluated first so the EditText receives the result rather than a raw
     * expression such as "12+3".
     */
    private void onConfirmClick(EditText editText, View v) {

        if (action != NO_ACTION) {
            setCalculation();
        }

        editText.setText(textResult.getText().toString());
        dlg.dismiss();
    }

    /**
     * Evaluates a pending operation first, then negates value and rewrites it with
     * func.roundDouble. No operation stays pending.
     */
    private void onSignClick(View v) {

        if (!value.isEmpty()) {

            if (action != NO_ACTION) {
                setCalculation();
                action = NO_ACTION;
            }

            amount1 = func.strToDouble(value) * -1;
            value = func.roundDouble(amount1);
            textResult.setText(value);
            textOperator.setText("\u00B1");
        }
    }

    private void onCancelClick(View v) {
        dlg.dismiss();
    }

    private void onDivideClick(View v) {
        addAction(DIVISION);
    }

    private void onMultiplyClick(View v) {
        addAction(MULTIPLICATION);
    }

    private void onAddClick(View v) {
        addAction(ADDITION);
    }

    private void onSubtractClick(View v) {
        addAction(SUBTRACTION);
    }

    private void onEqualsClick(View v) {

        // Without a pending operator there is nothing to calculate
        if (action != NO_ACTION) {
            setCalculation();
        }
        // Cleared even when nothing was pending, so the next operator key appends to the result
        // without evaluating again.
        action = NO_ACTION;
    }

    private void onDecimalClick(View v) {

        // Un solo punto por número
        if (!isEndOperator() && !value.matches(".*\\.\\d*")) {
            addNumber(".");
        }
    }

    private void onZeroClick(View v) {
        addNumber("0");
    }

    /**
     * Does nothing on an empty value. An action outside the four operators leaves result
     * unchanged, so the old result is written back. A zero amount2 in division follows double
     * arithmetic and yields Infinity or NaN instead of throwing.
     */
    private void setCalculation() {

        if (!value.isEmpty()) {

            amount1 = getAmount1();
            amount2 = getAmount2();

            switch (action) {

                case ADDITION: {
                    result = amount1 + amount2;
                    break;
                }
                case SUBTRACTION: {
                    result = amount1 - amount2;
                    break;
                }
                case MULTIPLICATION: {
                    result = amount1 * amount2;
                    break;
                }
                case DIVISION: {
                    result = amount1 / amount2;
                    break;
                }
                default:
                    break;
            }

            Log.i(TAG, "setCalculation(): " + amount1 + " " + getOperator(action) + " " +
                    amount2 + " = " + result);

            value = func.roundDouble(result);
            textResult.setText(value);
            textOperator.setText("=");
        }
    }

    /**
     * Returns every field to its constructor state and blanks both displays.
     */
    private void setClear() {

        Log.i(TAG, "setClear() > Clear all!");

        action = NO_ACTION;
        amount1 = 0.00;
        amount2 = 0.00;
        result = 0.00;
        value = "";

        textResult.setText("");
        textOperator.setText("");
    }
}
