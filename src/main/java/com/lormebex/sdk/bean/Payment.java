/*
 * Describes one payment method as a Parcelable value whose numeric id drives every lookup: a
 * fragment class from a static table, an entrance view id, and a title string. A payment can carry
 * up to two nested alternative Payments, which are parcelled recursively with the parent.
 * isSupport checks the GP id through Utils.hasGP and any other id by its presence in the shared
 * fragment table.
 */
package com.lormebex.sdk.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;

public class Payment implements Parcelable
{
	public static final int PAY_ID_12CALL = 1;
	
	public static final int PAY_ID_TRUEMONEY = 2;
	
	public static final int PAY_ID_MOL = 3;
	
	public static final int PAY_ID_ZEST = 4;

	/**
	 * Larger ids group variants under a shared prefix: 1004001, 1004002 and 1004003 differ only in
	 * their last three digits, and a single variant ends in 000, as in 1002000. The list is not in
	 * numeric order, so a duplicate value would surface as a compile error in the switch
	 * statements below.
	 */
	public static final int PAY_ID_PAYPAL = 1002000;

	public static final int PAY_ID_GP = 1003000;

	public static final int PAY_ID_MYCARD_CARD = 1004001;

	public static final int PAY_ID_MYCARD_MEMBER = 1004002;

	public static final int PAY_ID_MYCARD_BILLING = 1004003;

	public static final int PAY_ID_MOLPOINT_WALLET = 1005001;
	
	public static final int PAY_ID_MOLPOINT_CARD = 1005002;

	public static final int PAY_ID_RIXTY = 1005003;

	public static final int PAY_ID_NGANLOUNG = 1005005;

	public static final int PAY_ID_EASY2PAY_TH = 1006000;

	public static final int PAY_ID_EASY2PAY_MY = 1007000;

	public static final int PAY_ID_INDOMOG_VOUCHER = 1008001;

	public static final int PAY_ID_INDOMOG_ACCOUNT = 1008002;

	public static final int PAY_ID_YANDEX_MONEY = 1009001;
	
	public static final int PAY_ID_YANDEX_BANK = 1009002;
	
	public static final int PAY_ID_YANDEX_CASH = 1009003;

	public static final int PAY_ID_VNPT_VNP = 1010001;

	public static final int PAY_ID_VNPT_VMS = 1010002;

	public static final int PAY_ID_VNPT_FPT = 1010003;

	public static final int PAY_ID_VNPT_VTT = 1010004;

	public static final int PAY_ID_VNPT_MGC = 1010005;

	public static final int PAY_ID_VNPT_ONC = 1010006;

	public static final int PAY_ID_BLUE_SMS = 1024001;

	public static final int PAY_ID_BLUE_12CALL = 1024002;

	public static final int PAY_ID_BLUE_TM = 1024003;

	public static final int PAY_ID_BLUE_BANK = 1024004;

	public static final int PAY_ID_BLUE_WALLET = 1024005;

	public static final int PAY_ID_BLUE_DTAC = 1024006;

	public static final int PAY_ID_BOA = 1018000;

	public static final int PAY_ID_GLOBE = 1019000;

	public static final int PAY_ID_CODA = 1020000;

	public static final int PAY_ID_CHERRY = 1021000;

	public static final int PAY_ID_UPAY = 1022000;

	/**
	 * Shared by every Payment and keyed by id. getFragment and isSupport read it, and an absent
	 * key gives null or a negative index.
	 */
	private static SparseArray<Class<? extends Fragment>> fragments = new SparseArray<Class<? extends Fragment>>();
	
	public int id;
	public String currency;
	public String epMerchant;
	public String epSecret;
	public String gpKey;
	public String paypalId;
	/**
	 * Nested payments go through writeParcelable, so a whole chain of alternatives is written
	 * depth-first inside the parent's parcel.
	 */
	public Payment alternativePayment;
	public Payment secondaryAlternativePayment;

	public static final Creator<Payment> CREATOR = new Creator<Payment>() {

	    @Override
		public Payment createFromParcel(Parcel in) {
	    	// Fields are read in exactly the order writeToParcel writes them. Changing the order
	    	// or adding a field on only one side shifts every later value.
	    	Payment ret = new Payment();
	        ret.id = in.readInt();
	        ret.currency = in.readString();
	        ret.epMerchant = in.readString();
	        ret.epSecret = in.readString();
	        ret.gpKey = in.readString();
	        ret.paypalId = in.readString();
	        // Re-creates the nested payments with the Creator's class loader. An alternative
	        // written as null reads back as null.
	        ret.alternativePayment = in.readParcelable(getClass().getClassLoader());
	        ret.secondaryAlternativePayment = in.readParcelable(getClass().getClassLoader());
	        return ret;
	    }

	    @Override
		public Payment[] newArray(int size) {
	        return new Payment[size];
	    }
	};

	public Class<? extends Fragment> getFragment()
	{
		// Returns null for any id without a registered fragment class.
		return fragments.get(id);
	}

	/**
	 * Maps an id to a view id by its resource name, and returns 0 for any id not listed, such as
	 * PAY_ID_MYCARD_MEMBER or PAY_ID_BLUE_SMS.
	 */
	public int getEntranceButton(Context context) {
		switch (id) {
			case Payment.PAY_ID_12CALL:
				return ResUtil.getId(context, "item_12call");
			case Payment.PAY_ID_TRUEMONEY:
				return ResUtil.getId(context, "item_tm");
			case Payment.PAY_ID_MOL:
				return ResUtil.getId(context, "item_mol");
			case Payment.PAY_ID_ZEST:
				return ResUtil.getId(context, "item_zest");

			case Payment.PAY_ID_PAYPAL:
				return ResUtil.getId(context, "item_paypal");

			case Payment.PAY_ID_GP:
				return ResUtil.getId(context, "item_gp");

			case Payment.PAY_ID_MYCARD_CARD:
				return ResUtil.getId(context, "item_mycard");

			case Payment.PAY_ID_MOLPOINT_WALLET:
				// Leaves the switch, so this id also reaches the shared return of 0.
				break;
			case Payment.PAY_ID_MOLPOINT_CARD:
				return ResUtil.getId(context, "item_mol_global");
			case Payment.PAY_ID_RIXTY:
				return ResUtil.getId(context, "item_rixty");

			case Payment.PAY_ID_NGANLOUNG:
				return ResUtil.getId(context, "item_ngan");

			case Payment.PAY_ID_EASY2PAY_TH:
				return ResUtil.getId(context, "item_ep_th");

			case Payment.PAY_ID_EASY2PAY_MY:
				return ResUtil.getId(context, "item_ep_my");

			case Payment.PAY_ID_INDOMOG_VOUCHER:
				return ResUtil.getId(context, "item_indomog");

			case Payment.PAY_ID_YANDEX_MONEY:
				return ResUtil.getId(context, "item_yandex");

			case Payment.PAY_ID_VNPT_VNP:
				return ResUtil.getId(context, "item_vnp");

			case Payment.PAY_ID_VNPT_VMS:
				return ResUtil.getId(context, "item_vms");

			case Payment.PAY_ID_VNPT_FPT:
				return ResUtil.getId(context, "item_fpt");

			case Payment.PAY_ID_VNPT_VTT:
				return ResUtil.getId(context, "item_vtt");

			case Payment.PAY_ID_VNPT_MGC:
				return ResUtil.getId(context, "item_mgc");
			case Payment.PAY_ID_VNPT_ONC:
				return ResUtil.getId(context, "item_onc");
			case Payment.PAY_ID_BOA:
				return ResUtil.getId(context, "item_boa");

			case Payment.PAY_ID_CODA:
				return ResUtil.getId(context, "item_coda");
			case Payment.PAY_ID_GLOBE:
				return ResUtil.getId(context, "item_globe");

			case Payment.PAY_ID_CHERRY:
				return ResUtil.getId(context, "item_cherry");
			case Payment.PAY_ID_UPAY:
				return ResUtil.getId(context, "item_upay");

		}
		return 0;
	}

	/**
	 * Some ids share a title: both EASY2PAY ids use title_easy2pay, CODA and GLOBE use title_coda,
	 * and MOL and MOLPOINT_CARD use title_mol. Unlisted ids return an empty string.
	 */
	public String getTitle(Context context) {
		switch (id) {
			case Payment.PAY_ID_TRUEMONEY:
				return ResUtil.getString(context, "title_tm");
			case Payment.PAY_ID_12CALL:
				return ResUtil.getString(context, "title_12call");
			case Payment.PAY_ID_MOL:
				return ResUtil.getString(context, "title_mol");
			case Payment.PAY_ID_ZEST:
				return ResUtil.getString(context, "title_zest");
			case Payment.PAY_ID_GP:
				return ResUtil.getString(context, "title_gp");
			case Payment.PAY_ID_MOLPOINT_WALLET:
				return ResUtil.getString(context, "title_mol_wallet");
			case Payment.PAY_ID_MOLPOINT_CARD:
				return ResUtil.getString(context, "title_mol");
			case Payment.PAY_ID_RIXTY:
				return ResUtil.getString(context, "title_rixty");

			case Payment.PAY_ID_NGANLOUNG:
				return ResUtil.getString(context, "title_ngan");
			case Payment.PAY_ID_EASY2PAY_TH:
			case Payment.PAY_ID_EASY2PAY_MY:
				return ResUtil.getString(context, "title_easy2pay");

			case Payment.PAY_ID_YANDEX_MONEY:
				return ResUtil.getString(context, "title_yandex");

			case Payment.PAY_ID_MYCARD_CARD:
				return ResUtil.getString(context, "title_mycard");

			case Payment.PAY_ID_MYCARD_MEMBER:
				return ResUtil.getString(context, "title_mycard_member");

			case Payment.PAY_ID_MYCARD_BILLING:
				return ResUtil.getString(context, "title_mycard_billing");

			case Payment.PAY_ID_PAYPAL:
				// Looks up a string named like the entrance view id used for the same id in
				// getEntranceButton.
				return ResUtil.getString(context, "item_paypal");

			case Payment.PAY_ID_INDOMOG_VOUCHER:
				return ResUtil.getString(context, "title_indomog_voucher");

			case Payment.PAY_ID_INDOMOG_ACCOUNT:
				return ResUtil.getString(context, "title_indomog_account");

			case Payment.PAY_ID_VNPT_VNP:
				return ResUtil.getString(context, "title_vnpt_vnp");

			case Payment.PAY_ID_VNPT_VMS:
				return ResUtil.getString(context, "title_vnpt_vms");

			case Payment.PAY_ID_VNPT_FPT:
				return ResUtil.getString(context, "title_vnpt_fpt");
			case Payment.PAY_ID_BOA:
				return ResUtil.getString(context, "title_boa");

			case Payment.PAY_ID_VNPT_VTT:
				return ResUtil.getString(context, "title_vnpt_vtt");

			case Payment.PAY_ID_VNPT_MGC:
				return ResUtil.getString(context, "title_vnpt_mgc");
			case Payment.PAY_ID_VNPT_ONC:
				return ResUtil.getString(context, "title_vnpt_onc");

			case Payment.PAY_ID_CODA:
			case Payment.PAY_ID_GLOBE:
				return ResUtil.getString(context, "title_coda");

			case Payment.PAY_ID_CHERRY:
				return ResUtil.getString(context, "title_cherry");
			case Payment.PAY_ID_UPAY:
				return ResUtil.getString(context, "title_upay");
		}
		return "";
	}

	public static boolean isSupport(Context context, int payId)
	{
		// GP support depends on Utils.hasGP rather than on the table. Every other id counts as
		// supported only if a fragment class is registered for it.
		if (payId == Payment.PAY_ID_GP) {
			return  Utils.hasGP();
		} else {
			return fragments.indexOfKey(payId) >= 0;
		}
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must stay in step with createFromParcel.
		dest.writeInt(id);
		dest.writeString(currency);
		dest.writeString(epMerchant);
		dest.writeString(epSecret);
		dest.writeString(gpKey);
		dest.writeString(paypalId);
		// Each alternative is written with flags 0 regardless of the flags passed in.
		dest.writeParcelable(alternativePayment,0);
		dest.writeParcelable(secondaryAlternativePayment, 0);
	}
}
