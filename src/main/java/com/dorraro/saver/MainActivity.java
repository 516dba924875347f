/*
 * Builds a three-page ViewPager by position and an options menu from the source_titles array, with
 * each item's id equal to its index. A selection reads the same index from source_packages and
 * passes that package to every attached status page, so both arrays must list the sources in the
 * same order.
 */
package com.dorraro.saver;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.status.media.StatusFragment;
import app.status.media.StatusMediaFragment;

import com.storystatus.saver.R;

/**
 * The launcher: status pictures, status videos and saved statuses as pages, and a menu that picks
 * the app whose statuses the two status pages show.
 */
public class MainActivity extends AppCompatActivity {

  /**
   * Its order is the page order and its length is the page count, so it must match getItem.
   */
  private static final int[] PAGE_TITLES = {R.string.pictures, R.string.videos, R.string.saved};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setSupportActionBar(findViewById(R.id.toolbar));
    ViewPager pages = findViewById(R.id.pages);
    // All three pages stay attached, so a source chosen on any page reaches both status pages.
    pages.setOffscreenPageLimit(2);
    // Only the page on screen is resumed; the other pages stay attached but are held at started.
    pages.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
        FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
      @Override
      public int getCount() {
        return PAGE_TITLES.length;
      }

      @Override
      public Fragment getItem(int position) {
        if (position == 0) {
          // The adapter asks for a page only when no fragment with that page's tag is attached, so
          // each call builds a new fragment.
          return new StatusListFragment();
        }
        return position == 1 ? new StatusFragment() : new StatusMediaFragment();
      }

      @Override
      public CharSequence getPageTitle(int position) {
        return getString(PAGE_TITLES[position]);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    String[] titles = getResources().getStringArray(R.array.source_titles);
    for (int i = 0; i < titles.length; i++) {
      menu.add(Menu.NONE, i, i, titles[i]);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String source = getResources().getStringArray(R.array.source_packages)[item.getItemId()];
    // Only attached fragments are listed, which is why the offscreen limit keeps all three pages
    // attached; the saved page matches neither type and is skipped.
    for (Fragment page : getSupportFragmentManager().getFragments()) {
      if (page instanceof StatusListFragment) {
        ((StatusListFragment) page).selectSource(source);
      } else if (page instanceof StatusFragment) {
        ((StatusFragment) page).selectApp(source);
      }
    }
    return true;
  }
}
