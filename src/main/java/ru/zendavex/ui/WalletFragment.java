/*
 * Shows the wallet payment screen, with WalletPaymentController working on the inflated layout.
 * The payment parameters and payment-method view id can be set before or after the view exists:
 * they are kept in fields and passed on to the controller when one exists. On a configuration
 * change the layout is inflated again and put inside the fragment's view, and an existing
 * controller is moved to the new root and shown on its current page. onResume clears the padding
 * and reload() refreshes the controller.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.WalletPaymentController;

public class WalletFragment extends BaseFragment {
	public WalletPaymentController walletController;
	private ArrayList<NameValuePair> paymentParams;
	private String paymentTitle;
	private int paymentType = 0;
	/**
	 * Default payment-method view, shown unless setPaymentMethod gives another.
	 */
	private int paymentMethodViewId = R.id.wallet_page_select_payment_method;

	public WalletFragment() {
		hasOptionsMenu = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LPApplication.trackScreen("wallet_screen");
		rootView = inflater.inflate(R.layout.fragment_wallet, null);
		
		User user = LPApplication.getInstance().getApiClient().getCurrentUser();
		walletController = new WalletPaymentController(getActivity(), rootView, user, null);
		walletController.setPaymentParams(paymentType, paymentTitle, paymentParams);
		walletController.showPaymentMethod(paymentMethodViewId);
		rootView.findViewById(R.id.btn_back).setVisibility(View.GONE);

		return rootView;
	}

	@Override
	public void updateView() {
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// re-inflate the layout for the new configuration and swap it into the fragment's container
		rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_wallet, null);
		// The fragment's view is emptied and the new layout added as its only child, with its
		// padding cleared.
		ViewGroup parent = (ViewGroup) getView();
		parent.removeAllViews();
		parent.addView(rootView);
		parent.setPadding(0, 0, 0, 0);
		// If no controller exists one is built from the stored fields; otherwise the existing one
		// keeps its state and re-shows currentPage on the new root.
		if(walletController == null) {
			walletController = new WalletPaymentController(getActivity(), rootView, LPApplication.getInstance().getApiClient().getCurrentUser(), null);
			walletController.setPaymentParams(paymentType, paymentTitle, paymentParams);
			walletController.showPaymentMethod(paymentMethodViewId);
		} else {
			walletController.rootView = rootView;
			walletController.showPaymentMethod(walletController.currentPage);
		}
		rootView.findViewById(R.id.btn_back).setVisibility(View.GONE);
	}

	public void setPaymentParams(int paymentType, String paymentTitle, ArrayList<NameValuePair> params) {
		this.paymentType = paymentType;
		this.paymentTitle = paymentTitle;
		this.paymentParams = params;
		if(walletController != null)
			walletController.setPaymentParams(paymentType, paymentTitle, params);
	}

	public void setPaymentMethod(int paymentMethod) {
		paymentMethodViewId = paymentMethod;
		if(walletController != null)
			walletController.showPaymentMethod(paymentMethodViewId);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the top padding that the base onResume() may have applied.
		rootView.setPadding(0, 0, 0, 0);
		// reload() uses the controller without a check, so it is called only when one exists.
		if(walletController != null)
			reload();
	}

	@Override
	public void reload() {
		walletController.refresh();
	}
}
