/*
 * Shows one block of text chosen by the language and area settings, with tappable links in it.
 * onCreateView inflates the layout; onActivityCreated, which runs after it, writes a log line,
 * looks up the text view and fills it.
 */
package belmevel.android;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FenxiangFragment extends BaseFragment {
    private TextView fenxiangTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fenxiang, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        errorlog.writelog("onCreate--FenxiangFragment");
        // Looked up through the activity, so the inflated layout must already be attached, which
        // it is by onActivityCreated.
        fenxiangTextView = getActivity().findViewById(R.id.fenxiantxt);
        // LinkMovementMethod makes links inside the text respond to taps.
        fenxiangTextView.setMovementMethod(LinkMovementMethod.getInstance());
        inintUIBtntext();
    }

    /**
     * Language "ZH" selects one set of strings and any other language the "en" set; within each
     * set the area code picks one of five, and an unmatched area leaves the layout's own text.
     */
    private void inintUIBtntext() {
        if (StaticConfig.lauguage.equals("ZH")) {
    	   if (StaticConfig.areaVerson.equals("us")) {
            	fenxiangTextView.setText(R.string.fenxiangUsString);
            } else if (StaticConfig.areaVerson.equals("cn")) {
            	fenxiangTextView.setText(R.string.fenxiangCnString);
            } else if (StaticConfig.areaVerson.equals("hk")) {
            	fenxiangTextView.setText(R.string.fenxiangHkString);
            } else if (StaticConfig.areaVerson.equals("fra")) {
            	fenxiangTextView.setText(R.string.fenxiangFraString);
            } else if (StaticConfig.areaVerson.equals("mum")) {
            	fenxiangTextView.setText(R.string.fenxiangMumString);
            }
        } else {
        	if (StaticConfig.areaVerson.equals("us")) {
            	fenxiangTextView.setText(R.string.fenxiangenUsString);
            } else if (StaticConfig.areaVerson.equals("cn")) {
            	fenxiangTextView.setText(R.string.fenxiangenCnString);
            } else if (StaticConfig.areaVerson.equals("hk")) {
            	fenxiangTextView.setText(R.string.fenxiangenHkString);
            } else if (StaticConfig.areaVerson.equals("fra")) {
            	fenxiangTextView.setText(R.string.fenxiangenFraString);
            } else if (StaticConfig.areaVerson.equals("mum")) {
            	fenxiangTextView.setText(R.string.fenxiangenMumString);
            }
        }
    }
}
