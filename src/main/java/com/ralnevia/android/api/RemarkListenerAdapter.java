package com.ralnevia.android.api;

import com.ralnevia.android.nano.RemarkProtos.RemarkPB;

/**
 * RemarkListenerAdapter provides simple implementation of {@link RemarkListener} interface. Each callback
 * method delegates its task to another handle*** methods and subclass
 * can extends this class by overriding any of the handle*** methods
 * to listen specific Remark event.
 */
public class RemarkListenerAdapter implements RemarkListener<RemarkPB> {
    /**
     * The mapping is crossed: onUpdate calls handleCreate and onCreated calls handleUpdate.
     */
    @Override
    public void onUpdate(RemarkPB object) {
        handleCreate(object);
    }

    @Override
    public void onCreated(RemarkPB object) {
        handleUpdate(object);
    }

    @Override
    public void onDelete(RemarkPB object) {
        handleDelete(object);
    }

    @Override
    public void onRequestStart() {

    }

    @Override
    public void onFailure() {

    }

    /**
     * No-op hooks; subclasses override only the ones they need.
     */
    public void handleCreate(RemarkPB object) {

    }

    public void handleUpdate(RemarkPB object) {

    }

    public void handleDelete(RemarkPB object) {

    }
}
