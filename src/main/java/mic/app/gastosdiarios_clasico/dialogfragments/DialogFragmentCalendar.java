package mic.app.gastosdiarios_clasico.dialogfragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * DialogFragment to pick a date. It starts on the given "dd/MM/yyyy" date (today when it is not
 * one) and returns the picked date in the same format, or "" on cancel.
 */
public class DialogFragmentCalendar extends DialogFragment {

    /**
     * Interface for button Yes. This allows DialogFragment, return values
     */
    public interface OnDateSelectedListener {
        void onDateSelected(String date);
    }

    private OnDateSelectedListener  dateListener;
    private Context                 context;
    private Function                func;
    private String                  date;

    /**
     * Initialization variables
     * @param context Context
     * @param date Date to show first, "dd/MM/yyyy"
     * @param listener Interface for result
     */
    private void initialize(Context context, String date, OnDateSelectedListener listener) {

        this.dateListener   = listener;
        this.context        = context;
        this.func           = new Function(context);
        this.date           = date.length() < 10 ? func.getDate() : date;
    }

    /**
     * Return an instance of this class, like DialogFragmentCalculator.newInstance
     * @param date Date to show first, "dd/MM/yyyy"
     * @param listener Interface for result
     * @return Instance
     */
    public static DialogFragmentCalendar newInstance(Context context, String date,
                                                     OnDateSelectedListener listener) {

        DialogFragmentCalendar fragmentCalendar = new DialogFragmentCalendar();
        fragmentCalendar.initialize(context, date, listener);

        return fragmentCalendar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Rehecho por el sistema (p. ej. tras morir el proceso) sin newInstance(): sin oyente al
        // que volver, los campos toman valores vacíos y el diálogo se cierra, como la calculadora
        if (dateListener == null) {
            initialize(requireContext(), "", date -> { });
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_calendar, container);

        //Remove the title of the dialog
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Los campos vienen de newInstance(), no de un Bundle
        setRetainInstance(true);

        return view;
    }

    @Override
    public void onStart() {

        super.onStart();

        if (!func.isLandscape()) { //Only for Portrait mode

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

        DatePicker datePicker   = view.findViewById(R.id.datePicker);
        Button buttonYes        = theme.setButton(R.id.buttonYes);
        Button buttonNo         = theme.setButton(R.id.buttonNo);

        // El mes del DatePicker empieza en 0
        datePicker.updateDate(func.getYearNumber(date), func.getMonthNumber(date) - 1,
                func.getDayNumber(date));

        buttonYes.setOnClickListener( v -> {

            String selected = func.doubleDigit(datePicker.getDayOfMonth()) + "/"
                    + func.doubleDigit(datePicker.getMonth() + 1) + "/" + datePicker.getYear();
            dateListener.onDateSelected(selected);
            dismiss();
        });

        // Cancelling returns an empty string.
        buttonNo.setOnClickListener( v -> {

            dateListener.onDateSelected("");
            dismiss();
        });
    }
}
