/*
 * Empty Fragment base class extended by EarnTimeFragment; adds no behaviour.
 */
package bralarex.vpn.ui;

import androidx.fragment.app.Fragment;

public class ParentFragment extends Fragment {

}
