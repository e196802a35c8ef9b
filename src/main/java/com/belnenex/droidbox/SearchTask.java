package com.belnenex.droidbox;

/**
 * One search: shows the first box that answers, then keeps the list current while the finder
 * is scanning. Only one search runs at a time.
 */
class SearchTask implements Runnable {

    final FindDeviceActivity activity;

    SearchTask(FindDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.lock.tryLock()) {
            return;
        }
        try {
            activity.findFirstDevice();
            while (activity.scanning && !activity.finished) {
                activity.scanDevices();
            }
        } finally {
            activity.lock.unlock();
        }
    }
}
