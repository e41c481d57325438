// Stand-in for me.toptas:fancyshowcaseview (served by no registry here): told when a showcase
// closes.
package me.toptas.fancyshowcase.listener;

public interface DismissListener {
    void onDismiss(String id);

    void onSkipped(String id);
}
