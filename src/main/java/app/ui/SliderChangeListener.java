/*
 * Shows a slider's value as a percentage label and passes the raw value to the item's value
 * callback, if one is set, on every change event.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * Listener for slider changes.
 */
class SliderChangeListener extends ChangeListener {
     final Slider slider;
     final Label valueLabel;
     final ItemCallbacks callbacks;
     final MenuScreen owner;

     SliderChangeListener(MenuScreen owner, Slider slider, Label valueLabel, ItemCallbacks callbacks) {
         this.owner = owner;
         this.slider = slider;
         this.valueLabel = valueLabel;
         this.callbacks = callbacks;
     }

     @Override
     public void changed(ChangeEvent event, Actor actor) {
         float value = slider.getValue();
         // The value is treated as a 0..1 fraction. For example, 0.456 becomes 45.6, is rounded to
         // 46 and is shown as "46%".
         valueLabel.setText(Math.round(value * 100) + "%");
         if (callbacks.getValueCallback() != null) {
             callbacks.getValueCallback().accept(value);
         }
     }
 }
