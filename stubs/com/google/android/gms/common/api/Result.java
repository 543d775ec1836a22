// Stand-in for Play services' Result: what every games call answers.
package com.google.android.gms.common.api;

public interface Result
{
	Status getStatus();
}
