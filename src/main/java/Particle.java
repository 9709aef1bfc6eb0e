/**
 * One particle of a magic effect; GameCanvas.spawnParticles sets it up and updateParticles moves it.
 */
public class Particle {
	public int posX, posY, velX, velY, gravity, life, decay;
}
