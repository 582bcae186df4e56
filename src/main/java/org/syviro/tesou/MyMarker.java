/*
 * Extends the osmdroid map Marker with one extra float, the accuracy, which the setter stores and
 * the getter returns unchanged.
 */
package org.syviro.tesou;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MyMarker extends Marker
{
	// accuracy of the position, in metres
	private float accuracy;

	public MyMarker(MapView mapView)
	{
		super(mapView);
	}

	public float getAccuracy()
	{
		return accuracy;
	}

	public void setAccuracy(float accuracy)
	{
		this.accuracy = accuracy;
	}
}
