/*
 * Keeps a list of targets and calls dataSync on each, in the order they were added, whenever
 * invokeTargets runs. Subclasses decide when that happens.
 */
package com.garmevel.traxxaslink.synchronizers;

import java.util.ArrayList;

public class Synchronizer {

  public interface SynchronizerTarget {
    void dataSync();
  }

  protected final String TAG = this.getClass().getSimpleName();

  private final ArrayList<SynchronizerTarget> _targets = new ArrayList<>();

  public void invokeTargets() {

    if (_targets.isEmpty()) return;

    for (SynchronizerTarget target : _targets) {
      target.dataSync();
    }

  }

  public void addTarget(SynchronizerTarget target) {
    _targets.add(target);
  }

  public void removeTarget(Object target) {
    if (target == null || _targets.isEmpty()) return;
    int size = _targets.size();
    int idx = Integer.MIN_VALUE;
    for (int i=0; i<size; i++) {
      // Targets are matched by identity, not by equals, and only the first match is removed. An
      // object that was never added leaves the list unchanged.
      if (_targets.get(i) == target) {
        idx = i;
        break;
      }
    }
    if (idx != Integer.MIN_VALUE) {
      _targets.remove(idx);
    }
  }

}
