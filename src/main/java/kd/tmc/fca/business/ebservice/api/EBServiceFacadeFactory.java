/*
 * Hands out one shared EBServiceFacadeImpl, created lazily on first call; the class lock keeps
 * concurrent first calls from building two.
 */
package kd.tmc.fca.business.ebservice.api;

public class EBServiceFacadeFactory {

	/**
	 * 获取银行电子受理服务
	 *
	 * @return 银行电子受理服务
	 */
	public static IEBServiceFacade getBankService() {
		synchronized (EBServiceFacadeFactory.class) {
            if (instance == null) {
                instance = new EBServiceFacadeImpl();
            }
        }
		return instance;
	}

	private static IEBServiceFacade instance = null;
}
