/*
 * Shows a fixed message screen: the view is only the inflated fragment_main_message layout, with
 * no state, listeners or arguments read.
 */
package toto.com.totofilemanager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import toto.com.totofilemanager.R;

public class MainMessageFragment  extends Fragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_main_message, container, false);
    }
}
