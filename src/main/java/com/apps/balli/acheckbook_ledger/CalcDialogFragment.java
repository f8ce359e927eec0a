package com.apps.balli.acheckbook_ledger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;

/**
 * A calculator for the amount fields. It starts from GlobalConfig.costVal; OK works out any
 * pending operation and hands the result to the activity's onDataPass, written so that
 * GlobalConfig.stringToFloat reads it back. An initial balance keeps its sign, any other amount
 * drops it.
 */
public class CalcDialogFragment extends DialogFragment implements View.OnClickListener {

	public interface OnDataPass {
		void onDataPass(String data);
	}

	private static final String IS_INIT_BAL = "IS_INIT_BAL", IS_LANDSCAPE = "IS_LANDSCAPE";

	TextView displayTV;
	/**
	 * The number shown, as digits with a '.' decimal point.
	 */
	String entry;
	double accumulated;
	/**
	 * The id of the operation button waiting for its second number, or 0.
	 */
	int pendingOp;
	/**
	 * True after an operation, so that the next digit starts a new number.
	 */
	boolean startNew = true;

	static CalcDialogFragment newInstance(boolean isInitBal, boolean isLandscape) {
		CalcDialogFragment f = new CalcDialogFragment();
		Bundle b = new Bundle();
		b.putBoolean(IS_INIT_BAL, isInitBal);
		b.putBoolean(IS_LANDSCAPE, isLandscape);
		f.setArguments(b);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.calc_dialog, null);
		displayTV = (TextView) view.findViewById(R.id.calcDisplay);
		entry = plain(GlobalConfig.stringToFloat(GlobalConfig.costVal));
		displayTV.setText(entry);

		for (int i = 0; i < 10; i++) {
			view.findViewById(getResources().getIdentifier("calc" + i, "id", getActivity().getPackageName())).setOnClickListener(this);
		}
		int[] keys = {R.id.calcDot, R.id.calcAdd, R.id.calcSub, R.id.calcMul, R.id.calcDiv, R.id.calcEquals, R.id.calcClear, R.id.calcBack};
		for (int id : keys) {
			view.findViewById(id).setOnClickListener(this);
		}

		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						calculate();
						Float result = (float) accumulated;
						((OnDataPass) getActivity()).onDataPass(getArguments().getBoolean(IS_INIT_BAL)
								? GlobalConfig.floatToStringInitBal(result) : GlobalConfig.floatToString(result));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// A screen held in landscape gets the whole width, so the keys are not squeezed.
		if (getArguments().getBoolean(IS_LANDSCAPE)) {
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.calcAdd || id == R.id.calcSub || id == R.id.calcMul || id == R.id.calcDiv) {
			calculate();
			pendingOp = id;
		} else if (id == R.id.calcEquals) {
			calculate();
			pendingOp = 0;
		} else if (id == R.id.calcClear) {
			entry = "0";
			accumulated = 0;
			pendingOp = 0;
			startNew = true;
		} else if (id == R.id.calcBack) {
			if (!startNew) {
				entry = entry.substring(0, entry.length() - 1);
				if (entry.equals("") || entry.equals("-")) {
					entry = "0";
				}
			}
		} else if (id == R.id.calcDot) {
			if (startNew) {
				entry = "0.";
			} else if (!entry.contains(".")) {
				entry += ".";
			}
			startNew = false;
		} else {
			String digit = ((TextView) v).getText().toString();
			entry = (startNew || entry.equals("0")) ? digit : entry + digit;
			startNew = false;
		}
		displayTV.setText(entry);
	}

	/**
	 * Applies the pending operation to the number typed since, and shows the result.
	 */
	private void calculate() {
		double value = Double.parseDouble(entry);
		if (!startNew) {
			if (pendingOp == R.id.calcAdd) {
				value = accumulated + value;
			} else if (pendingOp == R.id.calcSub) {
				value = accumulated - value;
			} else if (pendingOp == R.id.calcMul) {
				value = accumulated * value;
			} else if (pendingOp == R.id.calcDiv) {
				value = accumulated / value;
			}
		}
		if (Double.isInfinite(value) || Double.isNaN(value)) {
			value = 0; // a division by zero gives no amount
		}
		accumulated = value;
		entry = plain(value);
		startNew = true;
	}

	private static String plain(double value) {
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}
}
