package io.dcloud.multiprocess.activity;

/**
 * App slot 2 of multi-process mode: runs one web app in its own process and task (see the manifest).
 */
public class MultiProcessActivity2 extends MultiProcessBaseActivity {
}
