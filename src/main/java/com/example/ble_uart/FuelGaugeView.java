/*
 * Draws main and aux fuel tanks side by side, each with a black title band, a white interior and a
 * green fill whose height follows MainActivity.MainPercentFull or AuxPercentFull. The constructor
 * reads sizes from custom XML attributes and converts them from dp to pixels once. onDraw
 * recomputes all tank geometry on every draw and scales a gauge bitmap onto the main tank. The
 * setters only request a redraw, and the getters return pixel positions from the last draw.
 */
package com.example.ble_uart;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class FuelGaugeView  extends View {
	
	int MainTitleTop;
	Paint paint = new Paint();
	private int MainTankTop, MainTankLeft;
	/**
	 * Outline thickness in raw pixels; unlike the attribute sizes, it is not scaled by density.
	 */
	private int OutlineWidth = 3;
	private int TankSpacing;
	private int TankWidth, TankHeight;
	private int MainTankBottom, MainTankRight;
	private int TitleSize;
	private int MainTitleLeft, MainTitleRight, MainTitleBottom;
	private int AuxTankTop, AuxTankLeft, AuxTankBottom, AuxTankRight;
	private int AuxTitleLeft, AuxTitleTop, AuxTitleRight, AuxTitleBottom;
	/**
	 * Y pixel of the top of each green fill, set during onDraw and 0 until the first draw.
	 */
	public int AuxFillLevel, MainFillLevel;
	private int FuelSpan;												// Number of y axis pixels for the full tank span
	private Resources mResources;
	private int GaugeTop, GaugeLeft;
	/**
	 * Plain ratios that the gauge bitmap's size is divided by; they are not density-scaled.
	 */
	float GaugeWidthDivisor, GaugeHeightDivisor;
	private int MainTitleX, MainTitleY, AuxTitleY, AuxTitleX;
	private float scaleFactor;




	public FuelGaugeView(Context context, AttributeSet attrs, int defStyle)	{
		super(context, attrs, defStyle);

		//read all the custom attributes

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FuelGaugeViewAttrs, defStyle, 0);


        // Density converts dp to pixels; for example, a TankWidth attribute of 100 at density 2.0
        // becomes 200 px, and the int cast truncates any fraction.
        scaleFactor = getResources().getDisplayMetrics().density;
        Log.d("StatusActivity","Scaling=  " + scaleFactor);

		// Defaults are the fields' current values, all 0 here.
		TankWidth = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_TankWidth, TankWidth)*scaleFactor);
        TankHeight = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_TankHeight, TankHeight)*scaleFactor);
        MainTankTop = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_MainTankTop, MainTankTop)*scaleFactor);
        MainTankLeft = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_MainTankLeft, MainTankLeft)*scaleFactor);
        TankSpacing = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_TankSpacing, TankSpacing)*scaleFactor);
        TitleSize = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_TitleSize, TitleSize)*scaleFactor);
        FuelSpan = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_FuelSpan, FuelSpan)*scaleFactor);
        GaugeTop = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_GaugeTop, GaugeTop)*scaleFactor);
        GaugeLeft = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_GaugeLeft, GaugeLeft)*scaleFactor);
        GaugeWidthDivisor = a.getFloat(R.styleable.FuelGaugeViewAttrs_GaugeWidthDivisor, GaugeWidthDivisor);
        GaugeHeightDivisor = a.getFloat(R.styleable.FuelGaugeViewAttrs_GaugeHeightDivisor, GaugeHeightDivisor);
        MainTitleX = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_MainTitleX, MainTitleX)*scaleFactor);
        MainTitleY = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_MainTitleY, MainTitleY)*scaleFactor);
		AuxTitleX = (int) (a.getFloat(R.styleable.FuelGaugeViewAttrs_AuxTitleX, AuxTitleX)*scaleFactor);


        a.recycle();
    }
	
	/**
	 * Used when the view is inflated from XML; passing 0 applies no default style attribute.
	 */
	public FuelGaugeView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	 }

	@Override
	public void onDraw(Canvas canvas){


//********************************************************************************************************
//															 Draw Main Tank Section
//********************************************************************************************************


		// Tank
		//Coordinates (left, top, right, bottom)
		MainTankBottom = MainTankTop + TankHeight;
		MainTankRight= MainTankLeft + TankWidth;
		// Title background
		MainTitleTop = MainTankTop + OutlineWidth;
		MainTitleLeft = MainTankLeft + OutlineWidth;
		// The title band ends TitleSize below the tank top, which is also where the white interior
		// begins.
		MainTitleBottom = MainTankTop + TitleSize;
		MainTitleRight = MainTankRight - OutlineWidth;


//********************************************************************************************************
//															 Draw Aux Tank Section
//********************************************************************************************************


		AuxTankTop = MainTankTop;
		// TankSpacing runs from the main tank's left edge to the aux tank's left edge, not as a
		// gap, so the tanks overlap unless it is at least TankWidth.
		AuxTankLeft = MainTankLeft + TankSpacing;
		AuxTankBottom = MainTankBottom;
		AuxTankRight = TankWidth + AuxTankLeft;
		// Title background
		AuxTitleTop = MainTankTop + OutlineWidth;
		AuxTitleLeft = AuxTankLeft + OutlineWidth;
		AuxTitleBottom = MainTankTop + TitleSize;
		AuxTitleRight = AuxTankRight - OutlineWidth;




//********************************************************************************************************
//															 Draw Main Tank
//********************************************************************************************************

		// Tank
		paint.setColor(Color.BLACK);
		// The paint keeps its default fill style, so stroke width draws no outline. The black
		// border comes from filling the whole tank black, then painting the white interior inset
		// by OutlineWidth.
		paint.setStrokeWidth(OutlineWidth);
		canvas.drawRoundRect(MainTankLeft, MainTankTop, MainTankRight, MainTankBottom, 5, 5, paint);

		// Title
		paint.setStrokeWidth(0);
		// The white interior is drawn after this and starts at TitleSize, so the visible band ends
		// TitleSize below the tank top.
		canvas.drawRect(MainTitleLeft, MainTitleTop, MainTitleRight, MainTitleTop + TitleSize, paint);	// Title background
		// Sub Background
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(MainTankLeft + OutlineWidth, MainTankTop + TitleSize, MainTankRight - OutlineWidth, MainTankBottom - OutlineWidth, 5, 5, paint);	// Gas background

		// Fill top is the tank bottom minus the percentage times FuelSpan. For example, bottom
		// 500, value 0.5 and FuelSpan 300 give 350; green then runs down to the bottom inset.
		MainFillLevel = (int) (MainTankBottom - (MainActivity.MainPercentFull)*FuelSpan);		// Fill level based on fuel percentage
		// Fuel level
		paint.setStrokeWidth(0);
		paint.setColor(Color.parseColor("#2e8e2e"));
		canvas.drawRoundRect(MainTankLeft + OutlineWidth, MainFillLevel, MainTankRight - OutlineWidth, MainTankBottom - OutlineWidth, 5, 5, paint);	// Fuel Level display


		// Title Text
		paint.setColor(Color.WHITE);
		Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		paint.setTypeface(boldTypeface);
		paint.setTextSize(25*scaleFactor);
		// Draws characters 0 to 4, the whole word, offset from the band's top-left by MainTitleX
		// and MainTitleY.
		canvas.drawText("MAIN", 0, 4, MainTitleLeft + MainTitleX, MainTitleTop + MainTitleY, paint);




		// Fuel Gauge Image
		mResources = getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(mResources, R.drawable.guage1);       //Read the bitmap
		//Resize the image
		int width = (int)(bitmap.getWidth()/GaugeWidthDivisor);
		int height = (int)(bitmap.getHeight()/GaugeHeightDivisor);
		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
		canvas.drawBitmap(bitmap, MainTankLeft + GaugeLeft,  MainTankTop + GaugeTop, null);

//********************************************************************************************************
//															 Draw Aux Tank
//********************************************************************************************************

		// Tank
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(OutlineWidth);
		canvas.drawRoundRect(AuxTankLeft, AuxTankTop, AuxTankRight, AuxTankBottom, 5, 5, paint);

		// Title
		paint.setStrokeWidth(0);
		canvas.drawRect(AuxTitleLeft, AuxTitleTop, AuxTitleRight, AuxTitleTop + TitleSize, paint);	// Title background
		// Sub Background
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(AuxTankLeft + OutlineWidth, AuxTankTop + TitleSize, AuxTankRight - OutlineWidth, AuxTankBottom - OutlineWidth, 5, 5, paint);	// Gas background
		// Same formula as the main tank, using AuxPercentFull and the shared FuelSpan.
		AuxFillLevel = (int) (AuxTankBottom - (MainActivity.AuxPercentFull)*FuelSpan);		// Fill level based on fuel percentage
		// Fuel Level
		paint.setStrokeWidth(0);
		paint.setColor(Color.parseColor("#2e8e2e"));
		canvas.drawRoundRect(AuxTankLeft + OutlineWidth, AuxFillLevel, AuxTankRight - OutlineWidth, AuxTankBottom - OutlineWidth, 5, 5, paint);	// Fuel Level display
		//Text
		paint.setColor(Color.WHITE);
		// Uses AuxTitleX but the main tank's MainTitleY, so both labels sit at the same height.
		canvas.drawText("AUX", 0, 3, AuxTitleLeft + AuxTitleX, AuxTitleTop + MainTitleY, paint);
	}

	/**
	 * A pixel y coordinate from the last draw, not a percentage.
	 */
	public int getMainFuelLevel(){
		return MainFillLevel;
	}
	/**
	 * The argument is not stored. Zero or a positive value only triggers a redraw, which reads
	 * MainActivity.MainPercentFull. A negative value does nothing.
	 */
	public void setMainFuelLevel(int FuelLev){
		if (FuelLev >= 0) {
			this.invalidate(); //Call this method from custom class
		}
	}

	public int getAuxFuelLevel(){
		return AuxFillLevel;
	}
	/**
	 * Like setMainFuelLevel: a non-negative argument only triggers a redraw, which reads
	 * MainActivity.AuxPercentFull.
	 */
	public void setAuxFuelLevel(int FuelLev){
		if (FuelLev >= 0) {
			this.invalidate(); //Call this method from custom class
		}
	}

}
