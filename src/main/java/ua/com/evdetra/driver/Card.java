/*
 * Holds card and payment details for one order as strings, every one starting empty except
 * compensation, which starts at "0". clear() restores those same defaults so one instance can be
 * reused. Only some fields have accessors; code in the same package can read and write the rest
 * directly.
 */
package ua.com.evdetra.driver;

public class Card {
	String card="";
	String expMonth="";
	String expYear="";
	String cardCvv="";
	String cardHolder="";
	String cardPan="";
	String cardType="";
	String reason="";
	String recToken="";
	String orderReference="";
	
	String productName="";
	String orderAddress="";
	String orderTime="";
	String price="";
	String clientPercent="";
	String clientPhone="";
	String merchantAccount="";
	String merchantKey="";
	String merchantDomainName="";
	String merchantTransactionSecureType="";
	String apiVersion="";
	String currency="";
	String serviceUrl="";
	String clientEmail="";
	String clientCountry="";
	/**
	 * Defaults to "0", not empty, both here and in clear().
	 */
	String compensation="0";
	
	/**
	 * Must mirror the field initializers exactly; a new field needs its default set in both places
	 * or a reused instance keeps stale data.
	 */
	public void clear(){
		card="";
		expMonth="";
		expYear="";
		cardCvv="";
		cardHolder="";
		cardPan="";
		cardType="";
		reason="";
		recToken="";
		orderReference="";
		
		productName="";
		orderAddress="";
		orderTime="";
		price="";
		clientPercent="";
		clientPhone="";
		merchantAccount="";
		merchantKey="";
		merchantDomainName="";
		merchantTransactionSecureType="";
		apiVersion="";
		currency="";
		serviceUrl="";
		clientEmail="";
		clientCountry="";
		compensation="0";		
	}
	
	/**
	 * Stores the value as given, with no parsing or checks, as all setters here do.
	 */
	public void setCompensation(String compensation){
		this.compensation=compensation;
	}

	public String getCompensation(){
		return this.compensation;
	}
	
	public void setCardType(String cardType){
		this.cardType=cardType;
	}
		
	public String getCardType(){
		return this.cardType;
	}
	
	public void setRecToken(String recToken){
		this.recToken=recToken;
	}
		
	public String getRecToken(){
		return this.recToken;
	}

	public void setCardHolder(String cardHolder){
		this.cardHolder=cardHolder;
	}
	
	public String getCardHolder(){
		return this.cardHolder;
	}
	
	public void setCardPan(String cardPan){
		this.cardPan=cardPan;
	}
	
	public String getCardPan(){
		return this.cardPan;
	}

	public void setClientPhone(String clientPhone){
		this.clientPhone=clientPhone;
	}

}
