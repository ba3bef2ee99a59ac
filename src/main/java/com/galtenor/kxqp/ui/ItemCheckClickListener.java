/*
 * Click handler for a row checkbox in the adapter. It reads the row's ViewHolder from the clicked
 * view's tag. Rows 0 to 2 update selectedKeys, slotChecked, the AppItem and the checkbox together.
 * Later rows only flip the AppItem's checked flag and mirror it to the box.
 */
package com.galtenor.kxqp.ui;

import android.view.View;

final class ItemCheckClickListener implements View.OnClickListener {

  final FirstStartActivity.AppAdapter adapter;
  final int libraryPos;
  final FirstStartActivity.ViewHolder holder;

  ItemCheckClickListener(FirstStartActivity.AppAdapter adapter, int libraryPos, FirstStartActivity.ViewHolder holder) {
    this.adapter = adapter;
    this.libraryPos = libraryPos;
    this.holder = holder;
  }

  @Override
  public final void onClick(View paramView) {
    // Clicks on views whose tag is not a ViewHolder, or whose holder has no checkbox, are ignored.
    if((paramView.getTag() instanceof FirstStartActivity.ViewHolder)) {
      FirstStartActivity.ViewHolder holderTag = (FirstStartActivity.ViewHolder)paramView.getTag();
      if(holderTag.checkBox != null) {
        boolean isChecked;
        // The first three positions are tracked in selectedKeys and slotChecked, so
        // slotChecked needs at least three entries. A box that is checked but has no key in the
        // set, or the reverse, is left unchanged.
        if(this.libraryPos < 3) {
          // For example, row 1 unchecked with its key absent: the key is added, slotChecked[1]
          // becomes true and the item and box are checked.
          isChecked = !holderTag.checkBox.isChecked() && !this.adapter.outer.selectedKeys.contains(holderTag.key);
          if(isChecked) {
            this.adapter.outer.selectedKeys.add(holderTag.key);
            this.adapter.outer.slotChecked[this.libraryPos] = true;
            ((FirstStartActivity.AppItem)this.adapter.outer.apps.get(this.libraryPos)).setChecked(true);
            holderTag.checkBox.setChecked(true);
          } else {
            if((holderTag.checkBox.isChecked()) && (this.adapter.outer.selectedKeys.contains(holderTag.key))) {
              this.adapter.outer.selectedKeys.remove(this.holder.key);
              this.adapter.outer.slotChecked[this.libraryPos] = false;
              ((FirstStartActivity.AppItem)this.adapter.outer.apps.get(this.libraryPos)).setChecked(false);
              holderTag.checkBox.setChecked(false);
            }
          }
        }
        // Rows from index 3 on are not in selectedKeys, so they do not count toward the OK bar's
        // selectedKeys test.
        if(this.libraryPos >= 3) {
          FirstStartActivity.AppItem appItem = (FirstStartActivity.AppItem)this.adapter.outer.apps.get(this.libraryPos);
          if(appItem.checked) {
            isChecked = false;
          } else {
            isChecked = true;
          }
          appItem.setChecked(isChecked);
          holderTag.checkBox.setChecked(appItem.checked);
        }
      }
    }
  }
}
