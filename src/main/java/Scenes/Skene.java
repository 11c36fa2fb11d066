/*
 * Builds a scene with a flat ground box and 199 pillar boxes, plus any models queued through
 * ModelPack. Each draw call renders the scene twice into offscreen framebuffers that are 1.5 times
 * the screen size. The first pass uses distanceBatch to fill depth_m_fbo, skips the ground and
 * animates the pillars' heights. The second pass uses modelBatch to fill m_fbo with every
 * instance. The region getters expose both images so callers can draw them to the screen.
 */
package Scenes;

import Model.ModelPack;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ren.demo.scene.RenDemo;

public class Skene {
    private String sceneName;
    private Map<String, ShaderProgram> shaderPrograms = new HashMap<String, ShaderProgram>();
    private ModelPack models;

    /**
     * Both framebuffers are created in the constructor, filled only in draw, and released in die,
     * so they must not be used after die.
     */
    private FrameBuffer m_fbo = null, depth_m_fbo = null;
    private TextureRegion m_fboRegion = null, depth_m_fboRegion = null;
    /**
     * For an 800x600 window the framebuffers are 1200x900. The int cast truncates fractional
     * pixels.
     */
    private float m_fboScaler = 1.5f;

    private ShaderProgram shaderProgram;
    private boolean shaderSet = false;
    private Texture texture = null;
    /**
     * Holds four slots, so addTexture accepts only indices 0 to 3. Any other index throws.
     */
    private Texture[] textures;

    public Model model;
    public ModelInstance instance;
    /**
     * Index 0 is the ground box and indices 1 to 199 are pillars. The draw loops depend on exactly
     * these 200 entries in this order.
     */
    public ArrayList<ModelInstance> instancies;

    public Skene(String name) {
        int width  = Gdx.graphics.getWidth(); //Чтение ширины и высоты
        int height = Gdx.graphics.getHeight();
        
        textures = new Texture[4];
        instancies = new ArrayList<ModelInstance>();

        sceneName = name;
        models = new ModelPack();

        m_fbo = new FrameBuffer(Pixmap.Format.RGB888, (int) (width * m_fboScaler), (int) (height * m_fboScaler), true);
        m_fboRegion = new TextureRegion(m_fbo.getColorBufferTexture());
        // Framebuffer color textures come out upside down in a 2D batch, so the region is flipped
        // vertically to draw upright.
        m_fboRegion.flip(false, true);
        
        depth_m_fbo = new FrameBuffer(Pixmap.Format.RGB888, (int) (width * m_fboScaler), (int) (height * m_fboScaler), true);
        depth_m_fboRegion = new TextureRegion(depth_m_fbo.getColorBufferTexture());
        depth_m_fboRegion.flip(false, true);

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LESS);

        ModelBuilder modelBuilder = new ModelBuilder();

        model = modelBuilder.createBox(1000f, 1f, 1000f,
                new Material(ColorAttribute.createDiffuse(Color.GREEN)),
                Usage.Position | Usage.Normal);
        ModelInstance mi = new ModelInstance(model);
        instancies.add(mi);

        // Each pillar gets its own generated box, with width and depth read from RenDemo.rand at
        // offset indices that wrap with modulo. The pillars are spaced 6.2 units apart along z:
        // i=1 sits at -93.8 and i=199 at 1133.8. The transform uses an identity quaternion
        // (0,0,0,1) and unit scale, so only the translation changes.
        for (int i = 1; i < 200; i++) {
            model = modelBuilder.createBox(2f+RenDemo.rand[(i+6)%RenDemo.rand.length]/50000.f, 12f, 2f+RenDemo.rand[i%RenDemo.rand.length]/50000.f,
            new Material(ColorAttribute.createDiffuse(Color.GREEN)),
                Usage.Position | Usage.Normal);
            mi = new ModelInstance(model);
            mi.transform.
                set((RenDemo.rand[(i+10)%RenDemo.rand.length]/50000.f-.5f)*60f, RenDemo.rand[i%RenDemo.rand.length]/20000.f, i*6.2f-100f,0,0,0,0,1,1,1);
            instancies.add(mi);
        }
    }

    /**
     * A null fragment shader swaps in LibGDX's default shader pair and ignores the vertex
     * argument. Either branch marks the shader as set, so getShader no longer returns null.
     */
    public void setShader(String vertexShader, String fragmentShader) {
        if (fragmentShader != null) {
            this.shaderProgram = new ShaderProgram(vertexShader, fragmentShader);
            this.shaderSet = true;
        } else {
            this.shaderProgram = new ShaderProgram(DefaultShader.getDefaultVertexShader(), DefaultShader.getDefaultFragmentShader());
            this.shaderSet = true;
        }
    }

    public ShaderProgram getShader() {
        if (!this.shaderSet) {
            return null;
        }

        return shaderProgram;
    }

    public void die() {
        models.die();
        // Each instance has its own generated box model, so disposing per instance releases all
        // 200 boxes.
        for (ModelInstance instance : instancies) instance.model.dispose();
        m_fbo.dispose();
        depth_m_fbo.dispose();
        if (shaderProgram != null) shaderProgram.dispose();
    }

    public String getSceneName() {
        return this.sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public void addTexture(int value, Texture texture) {
        textures[value] = texture;
    }

    public void addShader(String name, ShaderProgram shaderProgram) {
        shaderPrograms.put(name, shaderProgram); 
    }

    public void addModels(String filename) {
        models.addModel(filename);
    }

    public void setModelInstance(String filename, Vector3 position, Vector3 rotation, Vector3 scale) {
        models.setModelInstance(filename, position, rotation, scale);
    }

    public ModelInstance getInstance(int index) {
        return models.getInstance(index);
    }

    /**
     * setShader must have been called first, because both passes call begin on shaderProgram. Each
     * pass clears its framebuffer to opaque black and clears depth before rendering. The time
     * value drives the pillar bob in the first pass.
     */
    public void draw(Batch batch, ModelBatch modelBatch, Environment environment, PerspectiveCamera cam, ModelBatch distanceBatch, float time) {
        depth_m_fbo.begin();
        shaderProgram.begin();
        distanceBatch.begin(cam);
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        distanceBatch.getRenderContext().setCullFace(GL20.GL_BACK);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDepthRangef(0, 1);

        models.draw(distanceBatch, environment);
        // Starting at 1 leaves the ground out of this pass. After each pillar is queued, its
        // height is reset to sin(time+i)*4, which ranges from -4 to 4, while x and z keep their
        // constructor values. The color pass later in this call therefore renders the updated
        // heights.
        for (int i = 1; i < 200; i++) {
            distanceBatch.render(instancies.get(i));
            instancies.get(i).transform.set((RenDemo.rand[(i+10)%RenDemo.rand.length]/50000.f-.5f)*60f, (float) Math.sin(time+i)*4f, i*6.2f-100f,0,0,0,0,1,1,1);
        }
        distanceBatch.end();
        shaderProgram.end();
        depth_m_fbo.end();

        m_fbo.begin();
        shaderProgram.begin();
        modelBatch.begin(cam);
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        models.draw(modelBatch, environment);
        // Starting at 0 includes the ground, and this pass uses the transforms already updated by
        // the first loop.
        for (int i = 0; i < 200; i++) {
            modelBatch.render(instancies.get(i));
        }
        modelBatch.end();
        shaderProgram.end();
        m_fbo.end();
    }

    public FrameBuffer getFBO() {
        return m_fbo;
    }
    
    public TextureRegion getFBORegion() {
        return m_fboRegion;
    }

    public FrameBuffer getFBODepth() {
        return depth_m_fbo;
    }
    
    public TextureRegion getFBODepthRegion() {
        return depth_m_fboRegion;
    }

    public boolean isAssetsDoneLoading() {
        return models.isAssetsDoneLoading();
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
