// Stand-in for the MPAndroidChart chart library (com.github.mikephil.charting, v3 API): only what
// APP_HRS_Fragment and RssiFragment use. Plain code, not the library.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
