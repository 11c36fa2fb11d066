/*
 * Runs a beat-synchronised demo: create loads shaders, models, textures and the song, and render
 * turns the song position into a beat and picks a full-screen shader effect from a schedule of
 * start beats. Each frame draws the chosen effect into a half-height frame buffer. That frame is
 * colour-adjusted into a full-size frame buffer with a per-effect hue, saturation and value
 * shader, then drawn to the screen through a final post shader. Only effect 8 also flies the
 * camera through a 3D Skene and feeds that Skene's colour and depth textures to the effect shader.
 * The music position drives all timing: keys pause, resume or seek it, and the app exits once the
 * song passes 202 seconds.
 */
package ren.demo.scene;

import Scenes.Skene;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * create fills these fields once and render reads them every frame; the public static time fields
 * can also be read from other classes.
 */
public class RenDemo extends ApplicationAdapter {
	SpriteBatch batch;
	SpriteBatch batch2;
	Texture img;
	/**
	 * Every beat value is seconds times BPM/60, so 125 gives about 2.083 beats per second, and 6 s
	 * is beat 12.5.
	 */
	float BPM=125;
	ModelBatch modelBatch;
	ModelBatch modelBatchDistance;
	Environment environment;
	PerspectiveCamera cam;
	CameraInputController camController;
	boolean loading;
	public Array<ModelInstance> instances = new Array<ModelInstance>();
	/**
	 * Song time in seconds: startTime is wall-clock seconds at start, timePassed is the music
	 * position, and previousTime is last frame's position; frameTime is their difference.
	 */
	public static double startTime;
	public static double frameTime;
	public static double timePassed;
	public static double previousTime;
	Map<String, Skene> skenes;
	/**
	 * Beat value of the previous frame, used only to log a line whenever the whole-number beat
	 * changes.
	 */
	float lastBeat;
	/**
	 * Slots map to texture units 0 to 3 for the effect shaders' iChannel samplers; create fills
	 * only slots 0 and 2, so the null checks in render skip units 1 and 3.
	 */
	private Texture[] posttextures = new Texture[4];
	private ArrayList<Texture> overlays = new ArrayList<Texture> ();
	String postVertexShader;
	String postFragmentShader;
	ShaderProgram postShaderProgram;
	ShaderProgram postShaderRoope;
	boolean playing = false;
	AssetManager assetManager;
	public Music music;
	/**
	 * Starts at a value different from the effect the schedule gives at beat 0, so the first
	 * playable frame runs the switch block and sets the samplers for effect 0.
	 */
	int currentEffect = 3;
	private float m_fboScaler = 2.0f;
	/**
	 * m_fbo receives the effect at half screen height and roopefbo the colour-adjusted result at
	 * full size; render creates both on its first frame while this is true.
	 */
	private boolean m_fboEnabled = true;
	private FrameBuffer m_fbo = null;
	private TextureRegion m_fboRegion = null;
	private FrameBuffer roopefbo = null;
	private TextureRegion roopefboRegion = null;
	/**
	 * Index i of each program array matches effect index i from the schedule; the name arrays hold
	 * one more entry than the 12 programs, and the loops in create read only the first 12.
	 */
	ShaderProgram []  sceneShaderPrograms = new ShaderProgram[12];
	ShaderProgram []  sceneDistanceProgram = new ShaderProgram[12];	
	String [] sceneVertexProgram = { "post.vertex", "post.vertex",  "post.vertex",  "post.vertex",  "post.vertex",  "post.vertex",  "post.vertex", "post.vertex", "post.vertex", "post.vertex", "post.vertex", "post.vertex", "post.vertex"};
	String [] sceneFragmentProgram = { "effect0.fragment", "shaderi10.frag",  "effect2.fragment",  "effect3.fragment",  "effect4.fragment",  "shaderi14.frag",  "effect6.fragment", "effect7.fragment", "effect8.fragment", "2d.frag", "shaderi3.frag", "shaderi6.frag", "effect2.fragment"};
	String [] sceneDistanceFragmentProgram = { "regular.fragment", "regular2.fragment",  "regular2.fragment",  "regular.fragment",  "regular2.fragment",  "regular.fragment",  "regular.fragment", "regular.fragment", "regular.fragment", "regular.fragment", "regular.fragment", "regular.fragment", "regular.fragment"};	

	// {start beat, effect index}
	float [][] flatBeatSchedule = { {0, 0}, {7, 9}, {14.75f, 8}, {22, 10},{29, 1}, 
			{37, 7}, {40, 2 }, {44, 4}, {51.5f, 6}, {59, 9},  {60.75f, 10}, {62.75f, 6},  {63.5f, 7}, {66, 8}, {68, 4}, {69f, 1}, {70, 5},{ 73.5f, 3},
		{1000, 4}		};


	// {hue, saturation, value} per effect
	float [][] hsv = { {1.02f, 1, 1}, {1, 1.01f, 1}, 
			{1.04f, 0.8f, 0.86f}, {1.00f, 1.00f, 1.00f}, {1.00f, 0.8f, 0.8f},{1.00f, 1.00f, 1.00f},{1.00f, 1.00f, 1.00f},{1.00f, 1.00f, 1.00f},{1.00f, 1.00f, 1.00f},
			{1.00f, 1.00f, 1.00f},{1.00f, 1.00f, 1.00f},{1.00f, 1.00f, 1.00f}

	};

	/**
	 * Create scales these numbers into plant x positions, reading index (i+15) modulo the array
	 * length.
	 */
	static public int [] rand =  {37037,84920,35322,10515,420,69250,35186,76436,88802,92501,66819,14916,32285,44096,52487,27617,39513,46727,96337,61862,6798,44147,22636,36104,40393,50419,96703,64469,82019,22761,81226,86940,48418,20291,77757,47230,4765,55646,5618,58163,39722,1125,2081,13457,10211,74844,55890,34654,56398,84946,50466,18163,85849,2820,11292,8116,44462,17840,55142,52102,48849,1548,60315,90267,88724,2325,19358,65893,14005,97972,5127,24835,54457,11711,6190,99181,4841,29768,18273,58669,1362,85873,84913,12845,23884,93344,16632,32102,28016,55111,70420,82295,5086,37115,54738,90013,76330,72139,54938,45145};
	/**
	 * One gravel texture per effect index, drawn as the quad that the effect shader paints over.
	 */
	Texture mainTexture[] = new Texture[12];

	int width = 0;
	int height = 0;


	/**
	 * Builds everything render needs and blocks until the models and the song are loaded, so the
	 * first frame can start playback at once.
	 */
	public void create() {
		batch = new SpriteBatch();
		batch2 = new SpriteBatch();
		Gdx.input.setCursorCatched(true);
		// Playback keys: exit, pause with SPACE, resume with ENTER, and seek one second per arrow
		// press; returning false passes the event on to the next processor.
		InputProcessor backProcessor = new InputAdapter() {
			@Override
			public boolean keyDown(int keycode) {
				if (keycode == Keys.BACK || keycode == Keys.ESCAPE)
				{
					Gdx.app.exit();
				}
				if (keycode == Keys.SPACE){
					music.pause();
				}
				if (keycode == Keys.ENTER){
					music.play();
				}
				if (keycode == Keys.LEFT){
					music.setPosition(music.getPosition()-1);
				}
				if (keycode == Keys.RIGHT){
					music.setPosition(music.getPosition()+1);
				}
				return false;
			}
		};
		// The same processor is listed twice and keyDown returns false, so each key reaches it
		// twice: one arrow press seeks two seconds in total, and pause or play is simply repeated.
		InputMultiplexer multiplexer = new InputMultiplexer(backProcessor, backProcessor);

		// The display-mode size is used only for the fullscreen switch; render overwrites width
		// and height with the window size every frame.
		width = Gdx.graphics.getDisplayMode().width;
		height = Gdx.graphics.getDisplayMode().height;
		Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
		
		modelBatch = new ModelBatch();
		// Depth shader batch, passed together with modelBatch into the Skene draw for effect 8.
		modelBatchDistance = new ModelBatch(Gdx.files.internal("depth.vertex"),
				Gdx.files.internal("depth.fragment"));
		environment = new Environment();
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.5f, 0.4f,
				0.4f, 1f));
		environment.add(new DirectionalLight().set(0.8f, 0.8f, 0.8f, -1f,
				-0.8f, -0.2f));
		// 45 degree field of view; near 1 and far 300 bound what the 3D pass shows, and render
		// repositions the camera every frame of effect 8.
		cam = new PerspectiveCamera(45, Gdx.graphics.getWidth(),
				Gdx.graphics.getHeight());
		cam.position.set(1f, 1f, 12f);
		cam.lookAt(0, 0, 0);
		cam.near = 1f;
		cam.far = 300f;
		cam.update();
		camController = new CameraInputController(cam);
		Gdx.input.setInputProcessor(camController);
		postVertexShader = Gdx.files.internal("post.vertex").readString();
		postFragmentShader = Gdx.files.internal("effect6.fragment").readString();
		postShaderProgram = new ShaderProgram(postVertexShader, postFragmentShader );
		// Compiles one effect program per index; the batch shader set inside the loop is replaced
		// in render before any draw.
		for (int i = 0; i < 12; i++){
			String vertexShader = Gdx.files.internal(sceneVertexProgram[i]).readString();
			String fragmentShader = Gdx.files.internal(sceneFragmentProgram[i]).readString();
			sceneShaderPrograms[i] = new  ShaderProgram( vertexShader, fragmentShader );
			batch.setShader(sceneShaderPrograms[i]);
		}
		//distance scenes
		for (int i = 0; i < 12; i++){
			// The same vertex shaders paired with the colour-adjust fragments; these programs run
			// in the roopefbo pass, which receives the hsv uniforms.
			String vertexShader = Gdx.files.internal(sceneVertexProgram[i]).readString();
			String fragmentShader = Gdx.files.internal(sceneDistanceFragmentProgram[i]).readString();
			sceneDistanceProgram[i] = new  ShaderProgram( vertexShader, fragmentShader );
			batch.setShader(sceneDistanceProgram[i]);
		}
		skenes = new HashMap<String, Skene>();
		skenes.put("scene0", new Skene("scene0"));
		skenes.get("scene0").addModels("plant.obj");
		// After this, create spins and logs on each pass until the Skene reports its models
		// loaded, so it does not return before that.
		skenes.get("scene0").addModels("export/main.obj");

		while(skenes.get("scene0").isAssetsDoneLoading()==false) Gdx.app.log("isAssetsLoading","still loading");

		Gdx.files.internal("basicPost.fragment").readString();
		skenes.get("scene0").setShader(postVertexShader, null);

		// Program for the last pass, which draws roopefbo onto the screen.
		postShaderRoope = new ShaderProgram( postVertexShader, Gdx.files.internal("finalpost.frag").readString());
		
		//scene2 for combining with distance buffer
		skenes.put("scene0distance", new Skene("scene0distance"));
		// This Skene is the one effect 8 animates and draws; all five models are loaded before any
		// instance is placed.
		skenes.get("scene0distance").addModels("plant.obj");
		skenes.get("scene0distance").addModels("export/main.obj");
		skenes.get("scene0distance").addModels("export/reng.obj");
		skenes.get("scene0distance").addModels("export/runko1.obj");
		skenes.get("scene0distance").addModels("export/runko2.obj");
		postFragmentShader = Gdx.files.internal("distance.fragment").readString();
		while(skenes.get("scene0distance").isAssetsDoneLoading()==false) Gdx.app.log("isAssetsLoading","still loading");
		skenes.get("scene0distance").setShader(postVertexShader, postFragmentShader);
		
		// Only slots 0 and 2 are filled; Repeat wrap makes shader lookups outside 0..1 tile the
		// image.
		posttextures[0] = new Texture(Gdx.files.internal("gravel3.png"));
		posttextures[2] = new Texture(Gdx.files.internal("gravel2.jpg"));
		posttextures[0].setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
		posttextures[0].setFilter(TextureFilter.Linear, TextureFilter.Linear);
		posttextures[2].setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
		posttextures[2].setFilter(TextureFilter.Linear, TextureFilter.Linear);
		// Two copies of the same image; render draws only the first.
		overlays.add( new Texture(Gdx.files.internal("ihankiva.png")));
		overlays.add( new Texture(Gdx.files.internal("ihankiva.png")));

		// Render moves instances 0 to 4 by index, one at the centre and four offset around it, so
		// these five calls come before the plant loop.
		skenes.get("scene0distance").setModelInstance("export/main.obj", new Vector3(0.f,0.f,0.f),new Vector3(0.f,0,0),new Vector3(1,1,1));
		skenes.get("scene0distance").setModelInstance("export/reng.obj", new Vector3(0.f,0.f,0.f),new Vector3(0.f,0,0),new Vector3(1,1,1));
		skenes.get("scene0distance").setModelInstance("export/reng.obj", new Vector3(0.f,0.f,0.f),new Vector3(0.f,0,0),new Vector3(1,1,1));
		skenes.get("scene0distance").setModelInstance("export/reng.obj", new Vector3(0.f,0.f,0.f),new Vector3(0.f,0,0),new Vector3(1,1,1));
		skenes.get("scene0distance").setModelInstance("export/reng.obj", new Vector3(0.f,0.f,0.f),new Vector3(0.f,0,0),new Vector3(1,1,1));
	// Places 200 plants 5 units apart along z, from 0 to 995, at scale 3; x is 50*(r/50000-0.5).
	// For i=0, r=27617 gives x about 2.62; the smallest value 420 gives about -24.6 and the
	// largest, 99181, about 74.2.
	for (int i = 0; i < 200; i++){
			skenes.get("scene0distance").setModelInstance("plant.obj", new Vector3(50*((rand[(i+15)%rand.length]/50000.f)-0.5f),1,i*5),new Vector3(i,0.f,0),new Vector3(3,3,3));
		}

		// Render sets this again when playback starts, so this value only covers the time before
		// the first frame.
		startTime = System.currentTimeMillis()/1000.0;
		frameTime = 0.0;
		timePassed = 0.0;
		previousTime = 0.00;

		assetManager = new AssetManager();
		assetManager.load("demosong.mp3", Music.class);
		// Blocks until the song is loaded, so the isLoaded check in render passes on the first
		// frame.
		assetManager.finishLoading();
		
		Gdx.input.setCatchBackKey(true);
		// Replaces camController as the input processor, so from here on keys reach only the
		// playback handler.
		Gdx.input.setInputProcessor(multiplexer);

		// The same gravel image for every effect index; in render, effect 8 binds it explicitly to
		// unit 0.
		for (int i = 0; i < 12; i++){
			mainTexture[i] = new Texture(Gdx.files.internal("gravel3.png"));
			mainTexture[i].setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
			mainTexture[i].setFilter(TextureFilter.Linear, TextureFilter.Linear);

		}
	}

	/**
	 * Each frame updates playback and the effect choice, draws the 3D scene when the effect is 8,
	 * then runs three passes: effect into m_fbo, colour adjust into roopefbo, and final post to
	 * the screen.
	 */
	public void render() {

		width = Gdx.graphics.getWidth();
		height = Gdx.graphics.getHeight();

		// Buffers are created only while null, so they keep the window size of the first frame;
		// m_fbo is half height and is stretched back to full size in the roopefbo pass.
		if (m_fboEnabled)
		{
			if (m_fbo == null)
			{
				m_fbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height/2, false);

				m_fboRegion = new TextureRegion(m_fbo.getColorBufferTexture());
				m_fboRegion.flip(false, true);
			}
			if (roopefbo == null)
			{
				roopefbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);

				roopefboRegion = new TextureRegion(roopefbo.getColorBufferTexture());
				roopefboRegion.flip(false, true);
			}
		}

		// Without the song, nothing is drawn this frame.
		if (assetManager.isLoaded("demosong.mp3") == false){
			Gdx.app.log("nope","nope");
			return;
		}
		
		// On the first playable frame, startTime is reset and the song starts, so music time
		// begins at zero.
		if (playing == false){
			startTime = System.currentTimeMillis()/1000.0;
			music = assetManager.get("demosong.mp3", Music.class);
			music.play();
			music.setVolume(1);
			playing = true;
		}
		
		//beat
		
		float beat = (float) (timePassed * (BPM/60));
		// The beat above uses last frame's timePassed, because timePassed is refreshed only
		// further down; biggestFoundBeat becomes the chosen entry's start, and every time uniform
		// subtracts it to get beats since the effect began.
		int biggestFoundBeat = 0;
		int foundEffect = 0;
		// Picks the entry with the latest start not after the current beat, so entries must be in
		// ascending order. The start is stored truncated to an int. For example, at beat 15 the
		// entry {14.75, 8} wins and biggestFoundBeat becomes 14. The {1000, 4} entry is never
		// reached before the exit at 202 s, which is about beat 420.
		for (int i = 0; i < flatBeatSchedule.length; i++){
			if (flatBeatSchedule[i][0] <= beat && flatBeatSchedule[i][0] >= biggestFoundBeat ){
				foundEffect = (int) flatBeatSchedule[i][1];
				biggestFoundBeat = (int) flatBeatSchedule[i][0];
			}
		}


		// Runs only when the effect changes: binds that effect's program and points each iChannel
		// sampler at the unit of a non-null posttextures slot.
		if (foundEffect != currentEffect){
			currentEffect = foundEffect;
			// Uniforms go to the program in use, so the effect's program is bound first.
			sceneShaderPrograms[currentEffect].bind();
			if (posttextures[0]!=null){
				Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE0);
				posttextures[0].bind(0);
				int location = sceneShaderPrograms[currentEffect].getUniformLocation("iChannel0");
				sceneShaderPrograms[currentEffect].setUniformi(location, 0);
			}
			if (posttextures[1]!=null){
				Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE1);
				posttextures[1].bind(1);
				int location = sceneShaderPrograms[currentEffect].getUniformLocation("iChannel1");
				sceneShaderPrograms[currentEffect].setUniformi(location, 1);
			}
			if (posttextures[2]!=null){
				Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE2);
				posttextures[2].bind(2);
				int location = sceneShaderPrograms[currentEffect].getUniformLocation("iChannel2");
				sceneShaderPrograms[currentEffect].setUniformi(location, 2);
			}
			if (posttextures[3]!=null){
				Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE3);
				posttextures[3].bind(3);
				int location = sceneShaderPrograms[currentEffect].getUniformLocation("iChannel3");
				sceneShaderPrograms[currentEffect].setUniformi(location, 3);
			}
		}

		// All timing follows the music position, so pausing or seeking the song moves the effects
		// with it.
		timePassed = music.getPosition();

		frameTime =  timePassed - previousTime;
		camController.update();

		//RENDER NORMALLY ONTO FRAME
		Gdx.gl.glViewport(0, 0, width, height);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		// Only effect 8 draws the 3D scene; other effects draw nothing before the frame buffer
		// pass.
		if (currentEffect != 8){
		}else{
			// Beats since the entry start; the first effect 8 entry starts at 14.75 but is stored
			// as 14, so time begins near 0.75.
			float time = (float) timePassed * (BPM/60) - biggestFoundBeat;
			if (currentEffect == 8){
				// The camera moves 16 z units per beat and looks back toward lower z, while the
				// instances move 16.2 per beat, so the gap 7-0.2t shrinks: at t=10 the camera is
				// at z 167 and instance 0 at 162.
				cam.position.set(1f+time*0.2f, 1.3f+time*0.1f,7f + time*16f);
				
				cam.lookAt((float)Math.sin(time*0.4f),1.f+(float) Math.sin(time*0.8f),time*16f);
				cam.update();
				
				// Sideways sway of up to 3 units either way, shared by all five instances.
				float posx = (float) Math.sin(time*0.7f)*3.f;

				// Instance 0 sits at the centre; instances 1 to 4 are offset by 0.7 either way in
				// x and by -1.5 or +1.2 in z, all at the same z speed.
				skenes.get("scene0distance").getInstance(0).transform.set(0+posx,0.1f,time*16.2f,
						0.f,0,0,
						0.f,1,1,1);
				skenes.get("scene0distance").getInstance(1).transform.set(0.7f+posx,0.88f,time*16.2f-1.5f,
						0.f,0,0,
						0.f,1,1,1);
				skenes.get("scene0distance").getInstance(2).transform.set(0.7f+posx,0.88f,time*16.2f+1.2f,
						0.f,0,0,
						0.f,1,1,1);
				skenes.get("scene0distance").getInstance(3).transform.set(-0.7f+posx,0.88f,time*16.2f-1.5f,
						0.f,0,0,
						0.f,1,1,1);
				skenes.get("scene0distance").getInstance(4).transform.set(-0.7f+posx,0.88f,time*16.2f+1.2f,
						0.f,0,0,
						0.f,1,1,1);

				 // This draw must come before the effect pass, which reads this Skene's colour and
				 // depth regions as iChannel1 and iChannel2.
				 skenes.get("scene0distance").draw(batch, modelBatch, environment, cam,modelBatchDistance, time);
			}	
		}

			//FRAME BUFFER!
			m_fbo.begin();
			
			// Half-height viewport to match m_fbo; the iResolution uniform below gets the same
			// size.
			Gdx.gl.glViewport(0, 0,width, height/2);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
			batch.begin();
			// Uniforms are set after the batch has begun with this program, so they go to the
			// program in use.
			batch.setShader(sceneShaderPrograms[currentEffect]);

			int location = sceneShaderPrograms[currentEffect].getUniformLocation("time");
			sceneShaderPrograms[currentEffect].setUniformf(location, (float) timePassed * (BPM/60) - biggestFoundBeat);
			sceneShaderPrograms[currentEffect].setUniformf("iResolution", new Vector2(width,height/2));

			// Texture bindings are redone every frame, while the sampler uniforms were set only
			// when the effect changed.
			if (posttextures[0] != null){
				posttextures[0].bind(0);
			}
			if (posttextures[1] != null){
				posttextures[1].bind(1);
			}
			if (posttextures[2] != null){
				posttextures[2].bind(2);
			}
			if (posttextures[3] != null){
				posttextures[3].bind(3);
			}
			
			// Effect 8 takes over units 0 to 2: gravel on 0, the Skene colour on 1 and its depth
			// on 2.
			if (currentEffect == 8){
				Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE0);
				mainTexture[currentEffect].bind(0);
				location = sceneShaderPrograms[currentEffect].getUniformLocation("iChannel0");
				sceneShaderPrograms[currentEffect].setUniformi(location, 0);
				
				final Texture tex = skenes.get("scene0distance").getFBORegion().getTexture();
	
				Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE1);
				tex.bind(1);
				tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
				location = sceneShaderPrograms[currentEffect].getUniformLocation("iChannel1");
				sceneShaderPrograms[currentEffect].setUniformi(location, 1);	
			
				final Texture tex2 = skenes.get("scene0distance").getFBODepthRegion().getTexture();
			
				Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE2);
				tex2.bind(2);
				tex2.setFilter(TextureFilter.Linear, TextureFilter.Linear);
				location = sceneShaderPrograms[currentEffect].getUniformLocation("iChannel2");
				sceneShaderPrograms[currentEffect].setUniformi(location, 2);

				// The quad is width/1.5 by twice the height in batch coordinates; on a 1920 by
				// 1080 window that is 1280 by 2160.
				batch.draw(mainTexture[currentEffect], 0,0,(int)(width/1.5),height*2);

			}
			else batch.draw(mainTexture[currentEffect], 0,0,(int)(width/1.5),height*2);
			// setFilter and the batch bind to the active unit, so unit 0 is made active before the
			// batch binds its texture.
			Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE0);
			batch.end();
			// The default SpriteBatch shader draws the overlay at 75 by 75 in the bottom-left
			// corner of the same frame buffer.
			batch.setShader(null);
			batch.begin();
			overlays.get(0).bind(0);
			batch.draw(overlays.get(0), 0,0,75, 75);
			
			batch.end();

			m_fbo.end();

			// colour-adjust the effect frame into the full-size frame buffer
			roopefbo.begin();
			// Stretches the half-height effect frame to full size while the distance program
			// applies the effect's hue, saturation and value rows from hsv.
			batch2.begin();
			batch2.setShader(sceneDistanceProgram[currentEffect]);
			location = sceneDistanceProgram[currentEffect].getUniformLocation("time");
			sceneDistanceProgram[currentEffect].setUniformf(location, (float) timePassed * (BPM/60) - biggestFoundBeat);
			sceneDistanceProgram[currentEffect].setUniformf("iResolution", new Vector2(width,height));
			// hsv is indexed by effect; only rows 0, 1, 2 and 4 differ from 1, 1, 1.
			sceneDistanceProgram[currentEffect].setUniformf("hue", hsv[currentEffect][0]);
			sceneDistanceProgram[currentEffect].setUniformf("saturation", hsv[currentEffect][1]);
			sceneDistanceProgram[currentEffect].setUniformf("value", hsv[currentEffect][2]);
			
			Texture m_fboTexture = m_fboRegion.getTexture();
			m_fboTexture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
			m_fboTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			batch2.draw(m_fboTexture,0,0,width,height);
			batch2.end();

			roopefbo.end();


	
				
				// roopefbo has ended above, so its texture now holds the adjusted frame for the
				// last pass.
				Texture roopefboTexture = roopefboRegion.getTexture();
				roopefboTexture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
				roopefboTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);

				// final post pass onto the screen
				batch2.begin();
				// The final post shader draws to the screen with the same beats-since-effect time
				// as the earlier passes.
				batch2.setShader(postShaderRoope);
				location = postShaderRoope.getUniformLocation("time");
				postShaderRoope.setUniformf(location, (float) timePassed * (BPM/60) - biggestFoundBeat);
				postShaderRoope.setUniformf("iResolution", new Vector2(width,height));
				batch2.draw(roopefboTexture,0,0,width,height);
				batch2.end();

		// Ends the demo once the song passes 202 s, about beat 420.
		if (music.getPosition() > 202.0f ){
			Gdx.app.exit();
		}
		previousTime = timePassed;
		// Logs once per whole beat by comparing its integer part with last frame's beat.
		if ((int) lastBeat != (int) (timePassed * (BPM/60)))Gdx.app.log("Beat", String.valueOf((int) (timePassed * (BPM/60))));
		lastBeat = (float) timePassed * (BPM/60);
	}
	
	/**
	 * Disposes the model batch, empties the instance list and calls die on scene0.
	 */
	public void dispose() {
		modelBatch.dispose();
		instances.clear();
		skenes.get("scene0").die();

	}
}
