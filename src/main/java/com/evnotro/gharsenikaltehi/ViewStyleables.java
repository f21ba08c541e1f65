package com.evnotro.gharsenikaltehi;

/**
 * The styleables that the custom views read, as res/values/attrs.xml declares them.
 */
final class ViewStyleables
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
