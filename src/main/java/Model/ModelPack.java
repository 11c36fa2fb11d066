/*
 * Queues 3D model files on a LibGDX AssetManager and places posed copies of the loaded models into
 * one list that is rendered together. Callers queue files with addModel, then poll
 * isAssetsDoneLoading (which advances the loader by one step per call) until it returns true. Only
 * after that can getModel and setModelInstance fetch a model by its filename. The die method
 * clears the placed copies and disposes the manager along with every model it loaded.
 */
package Model;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Map;

public class ModelPack {
    private Array<ModelInstance> instances;
    private Array<String> filenames;
    private Map<String, Model> models;
    private AssetManager assets;

    private boolean loading = false;

    public ModelPack() {
        instances =  new Array<ModelInstance>();
        filenames = new Array<String>();
        assets = new AssetManager();
        models = new HashMap<String, Model>();
    }

    public void die() {
        instances.clear();
        assets.dispose();
    }

    public void addModel(String filename) {
        assets.load(filename, Model.class);
        filenames.add(filename);
        loading = true;
    }

    public boolean isDoneLoading() {
        loading = false;
        return true;
    }

    public Model getModel(String filename) {
        return assets.get(filename, Model.class);
    }

    /**
     * The calls chain onto the instance's transform in the order rotate, translate, scale. Because
     * of that order, the vertices are scaled first, then moved by the position, then turned by 1
     * degree about the rotation vector used as an axis. The position therefore lies in the rotated
     * frame.
     */
    public void setModelInstance(String filename, Vector3 position, Vector3 rotation, Vector3 scale) {
        ModelInstance modelInstance = new ModelInstance(getModel(filename));
        modelInstance.transform.rotate(rotation, 1).translate(position.x, position.y, position.z).scale(scale.x, scale.y, scale.z);
        instances.add(modelInstance);
    }

    public void draw(ModelBatch modelBatch, Environment environment) {
        modelBatch.render(instances, environment);
    }

    public ModelInstance getInstance(int index) {
        return instances.get(index);
    }

    public boolean isAssetsDoneLoading() {
        return assets.update();
    }
}
